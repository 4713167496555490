package ly.img.android.pesdk.backend.model.constant;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to provide environment directory references for reading and writing files
 */
@SuppressLint("unused")
public class Directory {
  /**
   * The constant PICTURES.
   */
  public static final EnvironmentDir PICTURES = new EnvironmentDir(Environment.DIRECTORY_PICTURES);
  /**
   * The constant DCIM.
   */
  public static final EnvironmentDir DCIM = new EnvironmentDir(Environment.DIRECTORY_DCIM);
  /**
   * The constant DOWNLOADS.
   */
  public static final EnvironmentDir DOWNLOADS = new EnvironmentDir(Environment.DIRECTORY_DOWNLOADS);
  /**
   * The constant DOCUMENTS.
   */
  public static final EnvironmentDirApi19 DOCUMENTS = new EnvironmentDirApi19("Documents");

  /**
   * Simple wrapper around an environment directory name.
   */
  public static class EnvironmentDir implements Parcelable {
    /**
     * The dir.
     */
    public final String dir;

    /**
     * The name is kept exactly as given, and it becomes the only state that is written to a parcel
     * and read back from one.
     */
    EnvironmentDir(String dir) {
      this.dir = dir;
    }

    /**
     * Restores the directory name from a parcel.
     */
    protected EnvironmentDir(Parcel in) {
      // This read must match the single writeString in writeToParcel. A null name written there is
      // read back as null.
      dir = in.readString();
    }

    /**
     * Every parcel yields a plain EnvironmentDir. An EnvironmentDirApi19 sent through a parcel
     * comes back as its base type.
     */
    public static final Creator<EnvironmentDir> CREATOR = new Creator<EnvironmentDir>() {
      @Override
      public EnvironmentDir createFromParcel(Parcel in) {
        return new EnvironmentDir(in);
      }

      @Override
      public EnvironmentDir[] newArray(int size) {
        return new EnvironmentDir[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(dir);
    }
  }

  /**
   * The type Environment dir api 19.
   */
  public static class EnvironmentDirApi19 extends EnvironmentDir {
    /**
     * This type adds no state or behaviour of its own. Only its type marks a directory constant
     * apart from the others.
     */
    EnvironmentDirApi19(String dir) {
      super(dir);
    }
  }
}
