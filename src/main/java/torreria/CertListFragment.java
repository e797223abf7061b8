/*
 * Lists certificate files by name so the user can install one through the DnieCertManager config.
 * With a non-empty "newPath" argument it lists only the files the manager finds at that path;
 * otherwise it lists the SD card certificates. Clicking a row opens the manager's add-certificate
 * dialog for that file's absolute path. The config listener set here refreshes the list and goes
 * back on success, or shows a toast on error. The files list and the adapter's fileNames list must
 * stay in the same order, because rows are matched to files by index.
 */
package torreria;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.listeners.ConfigListener;
import app.network.keys.DnieCertManager;
import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;

import java.io.File;
import java.util.ArrayList;

public class CertListFragment extends Fragment {

    private ArrayList<File> files;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_certs, container, false);

        // All setup is skipped when the fragment is not attached, leaving only the inflated
        // layout.
        if(isAdded()){
            getActivity().setTitle(R.string.anyadir_certificado);
            final int textColor = getResources().getColor(R.color.textPrimary,  null);
            DnieCertManager certManager = (DnieCertManager)BoxApplication.getConfig(getActivity());
            String path = "";
            // getArguments() is null when no arguments were set. The exception is caught, so path
            // stays empty and the SD card listing is used.
            try {
                path = getArguments().getString("newPath");
            }catch (Exception e){}
            if(path!=null && !path.isEmpty()) {
                files = certManager.listCertificateFile(path);
            }else {
                files = certManager.listSdCardCertificates();
            }
            ArrayList<String> fileNames = new ArrayList<String>();
            for(File file : files){
                fileNames.add(file.getName());
            }
            ListView listView = (ListView) view.findViewById(R.id.listViewCerts);
            // The adapter holds a reference to fileNames, so the listener updates the rows by
            // clearing and refilling that list and then calling notifyDataSetChanged.
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, fileNames) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);
                    view.setBackgroundColor(Color.WHITE);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                    return textView;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Indexing files by list position works because fileNames was built from files
                    // in the same order.
                    File file = files.get(position);
                    certManager.showAddCertificateDialog(file.getAbsolutePath());

                }
            });
            certManager.setConfigListener(new ConfigListener() {

                @Override
                public void onCertificateAdded() {
                    if(isAdded()) {
                        // Refreshes from the SD card even when the list was first built from
                        // newPath.
                        files = certManager.listSdCardCertificates();
                        fileNames.clear();
                        for(File file : files){
                            fileNames.add(file.getName());
                        }
                        adapter.notifyDataSetChanged();
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void onCertificateError() {
                    if(isAdded()) {
                        Toast.makeText(getActivity(), R.string.error_adding_cert, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        return view;
    }
}
