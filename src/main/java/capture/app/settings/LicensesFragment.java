/*
 * Lists the license texts bundled in the Licenses asset folder and shows a license's full text in
 * a dialog when its row is tapped. onCreateView sets up an empty list, then createLicenseViews
 * reads the files on a background executor. The finished list is handed to the UI thread, where it
 * replaces licenses and refreshes the adapter. The adapter and holder are inner classes that read
 * the fragment's licenses and dialogDisplayer fields directly.
 */
package capture.app.settings;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LicensesFragment extends Fragment
{
    private final String licenseDir = "Licenses";
    /**
     * Starts empty, so the list shows zero rows until loading finishes. It is replaced as a whole
     * on the UI thread rather than filled in place, so the adapter never sees a partly loaded
     * list.
     */
    private ArrayList<License> licenses = new ArrayList<>();
    private DialogDisplayer dialogDisplayer;
    private Adapter adapter;

    private static class License
    {
        public final String title;
        public final String text;

        public License(String title, String text)
        {
            this.title = title;
            this.text = text;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_licenses, container, false);
        view.findViewById(R.id.toolbar_button_up).setOnClickListener(v ->
        {
            // Up pops the fragment back stack instead of asking the activity to navigate up.
            getActivity().getSupportFragmentManager().popBackStack();
        });

        RecyclerView recyclerView = view.findViewById(R.id.license_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new Adapter(inflater);
        recyclerView.setAdapter(adapter);

        createLicenseViews();

        return view;
    }

    private void createLicenseViews()
    {
        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        // Assigned before loading starts. Row clicks use it, and rows exist only after the loaded
        // list arrives.
        dialogDisplayer = serviceProvider.createDialogDisplayer();

        serviceProvider.getThreadPoolExecutor().execute(() ->
        {
            ArrayList<License> newLicenses = new ArrayList<>();
            AssetManager assetManager = serviceProvider.getAssetManager();
            try
            {
                // The returned names are relative to the folder, so each is joined back to
                // licenseDir before opening.
                String[] files = assetManager.list(licenseDir);
                for(String fileName : files)
                {
                    // Files whose names contain either of these two markers are left out of the
                    // list.
                    if(!fileName.contains("pesdk_android_license") && !fileName.contains("vesdk_android_license"))
                    {
                        InputStream inputStream = assetManager.open(licenseDir + "/" + fileName);
                        int size = inputStream.available();
                        byte[] buffer = new byte[size];
                        inputStream.read(buffer);
                        inputStream.close();
                        // Decoded with the platform default charset, which is UTF-8 on Android.
                        String text = new String(buffer);
                        newLicenses.add(new License(cleanFileName(fileName), text));
                    }
                }
            }
            catch(IOException e)
            {
                // Any IOException abandons the whole load: nothing is posted, so the list stays
                // empty even if some files were already read.
                Logger.exception(e, "error loading licenses");
                return;
            }
            // The swap and the refresh run on the UI thread because RecyclerView adapters may only
            // change there.
            serviceProvider.getUiThreadExecutor().execute(() ->
            {
                licenses = newLicenses;
                adapter.notifyDataSetChanged();
            });
        });
    }

    private static String cleanFileName(String fileName)
    {
        // Cuts at the last dot: "MIT.txt" becomes "MIT", "a.b.txt" becomes "a.b", and a name with
        // no dot is returned unchanged.
        int index = fileName.lastIndexOf('.');
        if(index < 0) return fileName;
        return fileName.substring(0, index);
    }

    private class Adapter extends RecyclerView.Adapter<Holder>
    {
        private final LayoutInflater inflater;

        public Adapter(LayoutInflater inflater)
        {
            this.inflater = inflater;
        }

        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.view_license, parent, false);
            return new Holder(view);
        }

        @Override public void onBindViewHolder(@NonNull Holder holder, int position)
        {
            // The holder remembers its license so its click listener shows the row currently bound
            // after recycling.
            holder.license = licenses.get(position);
            holder.title.setText(holder.license.title);
        }

        @Override public int getItemCount()
        {
            return licenses.size();
        }
    }

    private class Holder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private License license = null;

        Holder(@NonNull View itemView)
        {
            super(itemView);

            title = itemView.findViewById(R.id.license_title);

            itemView.setOnClickListener(v ->
            {
                // Guards clicks on a holder that has not been bound yet.
                if(license == null) return;
                dialogDisplayer.showDialog(license.title, license.text, DialogDisplayer.Button.Cancel, CaptureStrings.getString("Generic_Close"), null, null);
            });
        }
    }
}
