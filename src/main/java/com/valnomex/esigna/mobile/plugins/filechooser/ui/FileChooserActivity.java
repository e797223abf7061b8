/*
 * An activity that lets the user browse storage directories and pick one file, returning its
 * absolute path, name and length as result extras. onCreate turns an optional EXTENSIONS list into
 * a FileFilter, starts in the external storage directory and fills a drawer with storage roots.
 * Picking a root, a folder or the ".." entry calls loadDirectory, which rebuilds the list adapter;
 * picking a file finishes with RESULT_OK. selectedRoot controls both the title and whether ".." is
 * shown. openItem and onBackPressed read the adapter field, so loadDirectory must have run before
 * either of them.
 */
package com.valnomex.esigna.mobile.plugins.filechooser.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.storage.StorageUtils;

import model.StorageRoot;
import model.FileEntry;
import adapter.FileListAdapter;
import adapter.RootListAdapter;

import com.valnomex.esigna.mobile.box.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    
    private File currentDir;
    private FileListAdapter adapter;
    /**
     * Stays null when no EXTENSIONS extra was passed, in which case every entry is listed.
     */
    private FileFilter extensionFilter;
    private ArrayList<String> extensions;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    ArrayList<StorageRoot> roots;
    StorageRoot selectedRoot;
    int selectedPosition;
    Context context;

    private void loadDirectory(File dir) {

        // listFiles returns null when dir cannot be listed; the loop below then throws, and the
        // catch leaves both lists empty.
        final File[] files = extensionFilter != null ? dir.listFiles(extensionFilter) : dir.listFiles();
        // At the root the title reads "Label: /", and below it "Label: name", so the label
        // "Internal" with the folder ".../Download" gives "Internal: Download".
        if (dir.getAbsolutePath().trim().equalsIgnoreCase(this.selectedRoot.getPath().trim())) {
            setTitle(this.selectedRoot.getLabel().concat(": /"));
        } else {
            setTitle(this.selectedRoot.getLabel().concat(": ").concat(dir.getName()));
        }

        final List<FileEntry> dirEntries = new ArrayList<FileEntry>();
        final List<FileEntry> fileEntries = new ArrayList<FileEntry>();

        try {
            for (File file : files) {
                // Hidden folders and hidden files are both left out. Folders always pass the
                // filter, so a folder can still be entered whatever extensions are set.
                if (file.isDirectory() && !file.isHidden()) {
                    dirEntries.add(new FileEntry(file.getName(), getString(R.string.folder), file.getAbsolutePath(), true, false));
                } else {
                    String text = getString(R.string.file_size).concat(": ").concat(StorageUtils.formatSize(file.length()));
                    if (!file.isHidden()) {
                        fileEntries.add(new FileEntry(file.getName(), text, file.getAbsolutePath(), false, false));
                    }
                }
            }
        } catch (Exception ex) {
            // unreadable directory: keep whatever was collected
        }

        // Each list is sorted separately by FileEntry's own ordering, so all folders come before
        // all files.
        Collections.sort(dirEntries);
        Collections.sort(fileEntries);

        dirEntries.addAll(fileEntries);
        // ".." is added at position 0 only below the selected root. onBackPressed relies on that
        // position.
        if (!dir.getAbsolutePath().equalsIgnoreCase(this.selectedRoot.getPath()) && dir.getParentFile() != null) {
            // This entry is flagged as a parent, not a directory, which is why openItem checks
            // isParent as well.
            dirEntries.add(0, new FileEntry("..", getString(R.string.parent_directory), dir.getParent(), false, true));
        }

        adapter = new FileListAdapter(FileChooserActivity.this, R.layout.file_row, dirEntries);
        final ListView list = (ListView) findViewById(R.id.list);

        if (list != null) {
            list.setOnItemClickListener(this);
            list.setAdapter(adapter);
        }
    }

    private void setupDrawer() {

        // The primary storage always comes first in the drawer, followed by whatever roots
        // listStorageRoots returns.
        this.roots = new ArrayList<StorageRoot>();
        this.roots.add(StorageUtils.getPrimaryStorage(this.getApplicationContext()));
        List<StorageRoot> secondary = StorageUtils.listStorageRoots();
        this.roots.addAll(secondary);

        // This uses the context field, so onCreate must set it before calling setupDrawer.
        this.drawerList.setAdapter(new RootListAdapter(context, roots));

        this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileChooserActivity.this.selectedPosition = position;
                RootListAdapter rootAdapter = (RootListAdapter) FileChooserActivity.this.drawerList.getAdapter();
                StorageRoot root = (StorageRoot) parent.getItemAtPosition(position);
                // selectedRoot has to be set before loadDirectory, which reads it for the title
                // and the ".." decision.
                FileChooserActivity.this.selectedRoot = root;

                loadDirectory(new File(root.getPath()));

                FileChooserActivity.this.drawerLayout.closeDrawer(FileChooserActivity.this.drawerList);

                rootAdapter.notifyDataSetChanged();
            }
        });
    }

    private void openItem(int position) {

        FileEntry item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        // Both folders and the ".." entry navigate in place; anything else is treated as the
        // chosen file.
        if (item.isDirectory() || item.isParent()) {
            currentDir = new File(item.getPath());
            loadDirectory(currentDir);
        } else {
            File file = new File(item.getPath());
            Intent result = new Intent();
            result.putExtra("FILE_SELECTED", file.getAbsolutePath());
            result.putExtra("FILE_NAME", file.getName());
            // The length in bytes is read back by MFileChooser as a long under FILE_SIZE.
            result.putExtra("FILE_SIZE", file.length());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While ".." is shown, back goes up one level; at the root, even an empty one, it cancels
        // the chooser.
        FileEntry first = adapter.getCount() > 0 ? adapter.getItem(0) : null;
        if (first!=null && first.getName().equals("..")) {
            openItem(0);
        } else {
            // RESULT_CANCELED is 0, which MFileChooser answers with ERROR_CANCEL.
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        
        this.context = this;

        final Bundle extras = this.getIntent().getExtras();
        if (extras!=null && extras.getStringArrayList("EXTENSIONS") != null) {
            this.extensions = extras.getStringArrayList("EXTENSIONS");
            extensionFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Since && binds tighter than ||, a file passes only if its name has a dot and
                    // its lowercased suffix from the last dot is listed, so "Scan.Final.PDF"
                    // yields ".pdf". The list entries therefore need the leading dot.
                    return file.isDirectory() || file.getName().contains(".") && extensions.contains(file.getName().substring(file.getName().lastIndexOf(".")).toLowerCase());
                }
            };
        }

        // selectedRoot is built on the same path, so the first listing shows "...: /" and no ".."
        // entry.
        currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        this.selectedRoot = new StorageRoot(this.getString(R.string.internal), currentDir.getAbsolutePath());

        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.drawerList = (ListView) this.findViewById(R.id.left_drawer);

        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close);
        // Posting runs syncState after the current setup work on the UI thread, so the toggle icon
        // matches the drawer's state.
        this.drawerLayout.post(new Runnable() {

            @Override
            public void run() {
                FileChooserActivity.this.drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(this.drawerToggle);

        // loadDirectory can run before setupDrawer because selectedRoot is already set above.
        loadDirectory(currentDir);
        this.setupDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button opens or closes the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (this.drawerLayout.isDrawerOpen(this.drawerList)) {
                this.drawerLayout.closeDrawer(this.drawerList);
            } else {
                this.drawerLayout.openDrawer(this.drawerList);
            }

            return true;
        }

        // Every menu item is reported as handled, so none reaches the superclass.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions map directly to adapter entries, with ".." at 0 whenever it is present.
        openItem(position);
    }

}
