/*
 * Shows the certificates installed in the DnieCertManager config, marks the selected one and lets
 * the user add more. Tapping a row saves its id as the selection and redraws the list. On Android
 * R and newer, the add button opens a system file picker; the chosen file is copied into a "certs"
 * folder in internal storage, and CertListFragment opens with that path if the manager finds
 * certificates there. On older versions the button lists SD card certificates and opens
 * CertListFragment without arguments, or shows a toast when none are found.
 */
package torreria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.network.keys.DnieCertManager;
import app.res.CertificateInfo;
import bradarel.InstalledCertsAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class InstalledCertsFragment extends Fragment {

    private DnieCertManager certManager;
    private ArrayList<CertificateInfo> certs;
    private ListView listView;


    /**
     * Copies a content Uri into the app's files dir, under folderName when it is not empty.
     * Returns the target path, or null when the copy throws.
     */
    private String copyUriToInternal(Uri fileUri, Context context, String folderName) {
        String fileName = "";
        String fileSize = "";
        // Asks the content resolver for the Uri's display name and size, and reads only the first
        // row.
        Cursor returnCursor = context.getContentResolver().query(fileUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        fileName = (returnCursor.getString(nameIndex));
        if (fileName != null) {
            // Keeps only the last path segment, so a display name containing separators still
            // lands directly in the target folder.
            fileName = new File(fileName).getName();
        }
        fileSize = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();

        File newFile = null;

        // An empty folderName writes straight into the files dir. Otherwise the folder is created
        // with mkdir, which makes only one level. For folderName "certs" and name "a.p12", the
        // target is filesDir/certs/a.p12.
        if(!folderName.equals("")) {
            File folder = new File(context.getFilesDir() + "/" + folderName);
            if (!folder.exists()){
                folder.mkdir();
            }
            newFile = new File(context.getFilesDir() + "/" + folderName + "/" + fileName);
        } else {
            newFile = new File(context.getFilesDir() + "/" + fileName);
        }

        // try-with-resources closes both streams. Any exception, including a failed open, returns
        // null, and the caller then shows an error toast.
        try (InputStream in = context.getContentResolver().openInputStream(fileUri);
             FileOutputStream out = new FileOutputStream(newFile)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            return null;
        }
        return newFile.getPath();
    }

    private void startFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("*/*");
        filePicker.launch(intent);
    }

    /**
     * Assigned in onCreateView, so startFilePicker depends on it being set before the add button
     * is tapped.
     */
    ActivityResultLauncher<Intent> filePicker;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installed_certs, container, false);

        // Setup runs only while attached, but the file picker launcher below is registered either
        // way.
        if(isAdded()){
            int primaryColor = getResources().getColor(R.color.colorPrimary, null);

            getActivity().setTitle(R.string.certificados);

            this.certManager = (DnieCertManager)BoxApplication.getConfig(getActivity());
            listView = (ListView) view.findViewById(R.id.listViewInstalledCerts);

            FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.buttonAddCertificate);

            this.certs = certManager.getInstalledCertificates();

            CertificateInfo selectedCert = certManager.getCertificateInfo();

            // A null list from the manager becomes an empty one, so the adapter and indexOf still
            // work.
            if (certs == null) {
                certs = new ArrayList<CertificateInfo>();
            }

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            listView.setAdapter(new InstalledCertsAdapter(getActivity(), certs, getActivity(), primaryColor));
            // When the selected certificate is not in the list, indexOf returns -1.
            listView.setSelection(certs.indexOf(selectedCert));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CertificateInfo cert = certs.get(position);
                    // Persists the id first, then updates the adapter's own copy of the selection,
                    // because the adapter does not re-read the config.
                    certManager.saveSelectedCertId(cert.getId());
                    ((InstalledCertsAdapter) listView.getAdapter()).setSelectedCert(cert);
                    ((InstalledCertsAdapter) listView.getAdapter()).notifyDataSetChanged();
                }

            });

            addButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The version check chooses between the system picker and the older SD card
                    // listing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        startFilePicker();
                    } else {
                        ArrayList<File> files = certManager.listSdCardCertificates();
                        if (files != null && files.isEmpty() == false) {
                            Fragment newFragment = new CertListFragment();

                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, newFragment)
                                    .addToBackStack(null)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        } else {
                            Toast.makeText(getActivity(), R.string.certificate_in_root, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Any result other than RESULT_OK, such as a cancelled picker, is ignored.
                if(result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Uri selectedfile = data.getData(); //The uri with the location of the file
                    // Copies the file into filesDir/certs; a null path means the copy failed.
                    String path = copyUriToInternal(selectedfile, getContext(), "certs");
                    if (path == null) {
                        Toast.makeText(getActivity(), R.string.error_adding_cert, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<File> files = certManager.listCertificateFile(path);

                    // Certificates found at the copied path are shown in CertListFragment through
                    // the "newPath" argument; otherwise the certificate-saved toast is shown.
                    if (files != null && files.isEmpty() == false) {
                        Fragment newFragment = new CertListFragment();
                        Bundle args = new Bundle();
                        args.putString("newPath", path);
                        newFragment.setArguments(args);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragmentContainer, newFragment)
                                .addToBackStack(null)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                    } else {
                        Toast.makeText(getActivity(), R.string.certificate_saved, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return view;
    }
}
