package ly.img.android.pesdk.backend.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Use for all kind of data source that provides some kind of data that need to decoded from a byte array
 */
public interface MediaSource {

  /**
   * To get the format of this source for the decoder
   *
   * @return the format of this source
   */
  MediaFormat getFormat();

  /**
   * create a ByteBuffer that is guaranteed to fit to the sample buffer
   *
   * @return the created buffer
   */
  ByteBuffer createSampleBuffer();

  /**
   * To read the next bunch of sample data into send to decoder
   *
   * @param inputBuffer The buffer where the data is copied into.
   * @param info        The bufferInfo that will be applied to the buffer
   */
  void pullNextSampleData(ByteBuffer inputBuffer, MediaCodec.BufferInfo info);

  /**
   * To read next decoded frame
   * It returns false on end of stream
   *
   * @param sampleReadyCallback to consume the data
   * @return false if the stream has ended
   */
  boolean pullNextRawData(Function2<? super MediaCodec.BufferInfo, ? super byte[], Unit> sampleReadyCallback);

  /**
   * To release this data source
   */
  void release();
}
