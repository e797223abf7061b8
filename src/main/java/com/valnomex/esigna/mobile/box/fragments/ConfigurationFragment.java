/*
 * Shows and edits the signing configuration, laying out its rows according to the concrete
 * SignatureProvider type that BoxApplication returns. When the view is created, refreshState shows
 * or hides the PIN, fingerprint and toggle sections, and CertificateLoadTask reads the certificate
 * info in the background. Its onPostExecute calls showCertificateDetails, which runs refreshState
 * again and fills in the certificate text. Choosing a type in clickType saves the choice and
 * starts the load task again. For a DNIe read over NFC, clickCertificate connects to the card, and
 * checkCertificateAsync loads the key store on a worker thread and posts 0 or -1 to handler. On 0
 * the handler reloads the certificate; on -1 it shows a read error and dismisses the progress
 * dialog.
 */
package com.valnomex.esigna.mobile.box.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.components.customswitch.CustomColorSwitchCompat;

import java.util.ArrayList;
import java.util.List;

import app.listeners.PinChangeListener;
import app.listeners.SelectListener;

import torreria.CsConfigFragment;
import torreria.InstalledCertsFragment;

import dnie.auth.DnieAdapter;

import app.fingerprint.support.FingerprintSupport;

import app.network.keys.CsManager;
import app.network.keys.DnieCertManager;

import app.res.CertificateInfo;
import app.res.SignatureProvider;

import store.StoreCertificate;

import app.support.PrefsStore;
import app.support.UiUtils;

import certs.CertificateTypes;

public class ConfigurationFragment extends Fragment {
    @BindColor(R.color.colorPrimary)
    int primaryColor;
    @BindColor(R.color.colorPrimaryDark)
    int primaryColorDk;

    @BindView(R.id.switchRequestPin)
    CustomColorSwitchCompat switchRequestPin;

    @BindView(R.id.txtRequestPinExplanation)
    TextView txtRequestPinExplanation;

    @BindView(R.id.textViewTypeDetail)
    TextView typeDescription;

    @BindView(R.id.textViewPin)
    TextView textViewPin;

    @BindView(R.id.textViewVersionDetail)
    TextView textViewVersionDetail;

    @BindView(R.id.txtCertificateName)
    TextView txtCertificateName;

    @BindView(R.id.relativeFingerprint)
    View relativeFingerprint;

    @BindView(R.id.relativePin)
    View relativePin;

    @BindView(R.id.fpSeparator)
    View fpSeparator;

    @BindView(R.id.pinSeparator)
    View pinSeparator;

    @BindView(R.id.toggleContainer)
    View toggleContainer;

    @BindView(R.id.toggleSeparator)
    View toggleSeparator;

    @BindView(R.id.pinDescription)
    TextView pinDescription;

    @BindViews({R.id.pinArrow, R.id.fpArrow})
    List<ImageView> arrows;

    /**
     * showProgressDialog replaces this on each call, and dismissProgressDialog closes the current
     * one.
     */
    private ProgressDialog progressDialog;

    // 0: the card was read, reload the certificate; -1: reading the DNIe failed
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    new CertificateLoadTask().execute();

                    return true;
                case -1:
                    onReadDniError();

                    return true;
            }

            // Returning false for any other code leaves the message unhandled.
            return false;
        }
    });

    /**
     * Reads the certificate info off the UI thread. The result is null when no configuration
     * exists, and showCertificateDetails then shows the empty description.
     */
    private class CertificateLoadTask extends AsyncTask<Void, Void, CertificateInfo> {
        @Override
        protected CertificateInfo doInBackground(Void... params) {
            SignatureProvider config = BoxApplication.getConfig(getActivity());

            return config != null ? config.getCertificateInfo() : null;
        }

        @Override
        protected void onPostExecute(CertificateInfo result) {
            super.onPostExecute(result);

            // The task can finish after the fragment has been detached, and in that case
            // getActivity would not provide a host for the dialog and views.
            if (isAdded()) {
                dismissProgressDialog();

                showCertificateDetails(result, BoxApplication.getConfig(getActivity()));
            }
        }
    }

    private void updateTypeDescription(String alias) {
        typeDescription.setText(CertificateTypes.getTypeName(getActivity(), alias));
    }

    private void saveSelectedType(String selected) {
        // Maps the display name picked in the dialog back to its type key before saving it.
        String alias = CertificateTypes.getTypeKey(getActivity(), selected);
        CertificateTypes.saveType(getContext(), alias);

        SignatureProvider config = BoxApplication.getConfig(getActivity());
        // The type is saved through CertificateTypes in every case, but the preference, the label
        // and the reload change only when a configuration exists.
        if (config != null) {
            PrefsStore.getInstance(getActivity()).putString("seleccionado", alias);

            updateTypeDescription(alias);

            new CertificateLoadTask().execute();
        } else {
            Toast.makeText(getActivity(), R.string.error_saving_configuration, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupPinSwitch() {
        SignatureProvider config = BoxApplication.getConfig(getActivity());

        // The initial state is set before the listener is attached, so it does not call
        // setPinRequired.
        switchRequestPin.setChecked(config != null && config.isPinRequired());
        if (switchRequestPin.isChecked()) {
            txtRequestPinExplanation.setText(R.string.ask_pin_explanation_setted);
        } else {
            txtRequestPinExplanation.setText(R.string.ask_pin_explanation);
        }

        switchRequestPin.setToggleOnColor(primaryColorDk);
        // The switch track uses the dark primary colour at 40% alpha when on.
        switchRequestPin.setBgOnColor(UiUtils.withAlpha(primaryColorDk, 0.4f));
        switchRequestPin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SignatureProvider config = BoxApplication.getConfig(getActivity());

                if (config != null) {
                    // With no configuration the switch only changes the explanation text.
                    config.setPinRequired(isChecked);
                }

                if (isChecked) {
                    txtRequestPinExplanation.setText(R.string.ask_pin_explanation_setted);
                } else {
                    txtRequestPinExplanation.setText(R.string.ask_pin_explanation);
                }
            }
        });
    }

    private void showProgressDialog() {
        if (isAdded()) {
            // Posting to the UI thread lets this be called from any thread, because the dialog
            // must be created and shown on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                }
            });
        }
    }

    private void dismissProgressDialog() {
        // Nothing is posted unless a dialog has been created and is currently showing.
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    private void hideFingerprint() {
        fpSeparator.setVisibility(View.GONE);
        relativeFingerprint.setVisibility(View.GONE);
    }

    /**
     * This hides the fingerprint row as well as the PIN row.
     */
    private void hidePinSections() {
        relativePin.setVisibility(View.GONE);
        pinSeparator.setVisibility(View.GONE);

        relativeFingerprint.setVisibility(View.GONE);
        fpSeparator.setVisibility(View.GONE);
    }

    private void hideToggle() {
        toggleSeparator.setVisibility(View.GONE);
        toggleContainer.setVisibility(View.GONE);
    }

    private void showFingerprint() {
        fpSeparator.setVisibility(View.VISIBLE);
        relativeFingerprint.setVisibility(View.VISIBLE);
    }

    private void showPinSection() {
        pinSeparator.setVisibility(View.VISIBLE);
        relativePin.setVisibility(View.VISIBLE);
    }

    private void showToggle() {
        toggleSeparator.setVisibility(View.VISIBLE);
        toggleContainer.setVisibility(View.VISIBLE);
    }

    private void updateFingerprintVisibility(DnieCertManager config) {
        // The fingerprint row is shown only when a PIN is configured and the device supports
        // fingerprints.
        if (config.isPinConfigured() && FingerprintSupport.isAvailable(getContext())) {
            showFingerprint();
        } else {
            hideFingerprint();
        }
    }

    private void showSoftCertificate(CsManager csConfig) {
        hidePinSections();
        showToggle();

        // showCertificateDetails replaces this label after refreshState returns whenever it runs
        // from the load task.
        txtCertificateName.setText(CertificateTypes.getTypeName(getContext(), "cs"));

        updateFingerprintVisibility(csConfig);
    }

    private void showCanCard(final DnieAdapter dnieAdapter) {
        showPinSection();
        showToggle();

        textViewPin.setText(R.string.can);

        if (dnieAdapter.getCanSpec() == null) {
            pinDescription.setText(R.string.select_can);
        } else {
            // Shows the stored CAN number inside the can_configured text.
            pinDescription.setText(String.format(getString(R.string.can_configured), dnieAdapter.getCanSpec().getCanNumber()));
        }

        relativePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DnieAdapter.CanResultListener canResultListener = new DnieAdapter.CanResultListener() {
                    @Override
                    public void onCanReceived(String can) {
                        pinDescription.setText(String.format(getString(R.string.can_configured), can));
                        // Once a new CAN is entered, the certificate line goes back to its empty
                        // text.
                        txtCertificateName.setText(R.string.descripcion_certificado_vacia);
                    }
                };

                dnieAdapter.showCanDialog(canResultListener);
            }
        });
    }

    private void showRemoteCertificate(StoreCertificate storeConfig) {
        hidePinSections();
        hideToggle();

        // Picking a certificate in the store reloads the details shown.
        storeConfig.setSelectListener(new SelectListener() {
            @Override
            public void onSelected(CertificateInfo info) {
                new CertificateLoadTask().execute();
            }
        });
    }

    private void showPinCard(final DnieCertManager dnieManager) {
        showPinSection();
        showToggle();

        relativePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a PIN set, the row opens the change dialog. Without one, it swaps in a
                // listener that also updates the fingerprint row, and then opens the new-PIN
                // dialog.
                if (dnieManager.isPinConfigured()) {
                    dnieManager.showChangePinDialog();
                } else {
                    dnieManager.setPinChangeListener(new PinChangeListener() {
                        @Override
                        public void onPinChanged() {
                            updateFingerprintVisibility(dnieManager);
                            pinDescription.setText(R.string.cambiar_pin);
                        }
                    });

                    dnieManager.showNewPinDialog();
                }
            }
        });

        updateFingerprintVisibility(dnieManager);

        textViewPin.setText(R.string.pin);

        if (dnieManager.isPinConfigured()) {
            pinDescription.setText(R.string.cambiar_pin);
        } else {
            pinDescription.setText(R.string.configurar_pin);
        }

        // This listener only updates the label, and the row click replaces it when the new-PIN
        // flow starts.
        dnieManager.setPinChangeListener(new PinChangeListener() {
            @Override
            public void onPinChanged() {
                if (dnieManager.isPinConfigured()) {
                    pinDescription.setText(R.string.cambiar_pin);
                } else {
                    pinDescription.setText(R.string.configurar_pin);
                }
            }
        });
    }

    private void refreshState(SignatureProvider config) {
        // Because updateFingerprintVisibility takes a DnieCertManager and is passed a CsManager, a
        // CsManager is also a DnieCertManager. This branch must therefore come first, or CsManager
        // would get the PIN layout.
        if (config instanceof CsManager) {
            showSoftCertificate((CsManager) config);
        } else if (config instanceof DnieCertManager) {
            showPinCard((DnieCertManager) config);
        } else if (config instanceof StoreCertificate) {
            showRemoteCertificate((StoreCertificate) config);
        } else if (config instanceof DnieAdapter) {
            showCanCard((DnieAdapter) config);
        }

        BoxApplication.watchConfigDeleted(getActivity());
    }

    private void showCertificateDetails(CertificateInfo info, SignatureProvider config) {
        if (isAdded()) {
            // refreshState runs first because showSoftCertificate writes txtCertificateName, and
            // the lines below then overwrite it.
            refreshState(config);

            if (info != null) {
                // Shows the subject and issuer through the descripcion_certificado format.
                txtCertificateName.setText(String.format(getString(R.string.descripcion_certificado), info.getSubject(), info.getIssuer()));
            } else {
                txtCertificateName.setText(R.string.descripcion_certificado_vacia);
            }
        }
    }

    @OnClick
    void clickFingerprint() {
        SignatureProvider config = BoxApplication.getConfig(getActivity());

        // This applies to DnieCertManager, CsManager included, and does nothing for any other
        // provider.
        if (config instanceof DnieCertManager) {
            final DnieCertManager dnieManager = (DnieCertManager) config;

            if (dnieManager.isFingerprintEnabled()) {
                dnieManager.showDisableFingerprintDialog();
            } else {
                dnieManager.enableFingerprint();
            }
        }
    }

    @OnClick
    void clickType() {
        // Every type is offered, in CertificateTypes' order. The preselected index is -1, with
        // nothing checked, when the current alias maps to none of the names.
        final ArrayList<String> types = new ArrayList<>();
        types.add(CertificateTypes.getTypeName(getActivity(), "cert"));
        types.add(CertificateTypes.getTypeName(getActivity(), "cs"));
        types.add(CertificateTypes.getTypeName(getActivity(), "android"));
        types.add(CertificateTypes.getTypeName(getActivity(), "dnie"));
        types.add(CertificateTypes.getTypeName(getActivity(), "token"));

        // The adapter lists the names in the same order as types, so which indexes both lists.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        adapter.addAll(types);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.seleccione_opcion)
                .setSingleChoiceItems(adapter, types.indexOf(CertificateTypes.getTypeName(getActivity(), BoxApplication.getCertAlias(getActivity()))), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        saveSelectedType(types.get(which));
                    }
                })
                .show();
    }

    @OnClick
    void clickCertificate() {
        // The variable is final so the tag callback can pass it to checkCertificateAsync.
        final SignatureProvider config = BoxApplication.getConfig(getActivity());
        if (config != null) {
            // CsManager is tested before DnieCertManager for the same reason as in refreshState.
            if (config instanceof CsManager) {
                CsConfigFragment fragment = new CsConfigFragment();

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, fragment)
                        .addToBackStack(null)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            } else if (config instanceof DnieCertManager) {
                DnieCertManager dnieConfig = (DnieCertManager) config;
                if (dnieConfig.isPinConfigured()) {
                    InstalledCertsFragment fragment = new InstalledCertsFragment();

                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, fragment)
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.configurar_pin), Toast.LENGTH_SHORT).show();
                }
            } else if (config instanceof StoreCertificate) {
                StoreCertificate storeConfig = (StoreCertificate) config;

                // A failed selectCertificate is ignored without any message.
                try {
                    storeConfig.selectCertificate();
                } catch (Exception e) {
                }
            } else if (config instanceof DnieAdapter) {
                final DnieAdapter dnieAdapter = (DnieAdapter) config;

                // The checks run in order: a CAN must be set, the card must not already be
                // configured, and NFC must be on. Only then does a read start.
                if (dnieAdapter.getCanSpec() == null) {
                    Toast.makeText(getActivity(), R.string.configure_can_first, Toast.LENGTH_SHORT).show();

                    return;
                }

                if (dnieAdapter.hasCanAndCertificate()) {
                    Toast.makeText(getActivity(), R.string.dni_already_configured, Toast.LENGTH_SHORT).show();

                    return;
                }

                NfcManager manager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
                // getDefaultAdapter returns null on a device without NFC, which is treated the
                // same as NFC being switched off.
                NfcAdapter adapter = manager.getDefaultAdapter();

                if (adapter == null || !adapter.isEnabled()) {
                    Toast.makeText(getActivity(), R.string.nfc_not_ready, Toast.LENGTH_SHORT).show();

                    // Opens the system NFC settings so the user can turn NFC on and tap again.
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));

                    return;
                }

                // Clears any earlier tag, so the tag used below is the one found by this
                // connection.
                dnieAdapter.setTag(null);
                dnieAdapter.connectCard(new DnieAdapter.TagListener() {
                    @Override
                    public void onTagError(int reason) {
                        // Only negative reasons are reported, and all other errors are ignored.
                        if (reason < 0) {
                            onReadDniError();
                        }
                    }

                    @Override
                    public void onTagDiscovered(Tag tag) {
                        dnieAdapter.setTag(tag);

                        checkCertificateAsync(config);
                    }
                });
            }
        }
    }

    /**
     * Runs getKeyStore on a worker thread. A key store posts 0, but only while the fragment is
     * still added. A null key store or any exception posts -1.
     */
    private void checkCertificateAsync(final SignatureProvider config) {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (config.getKeyStore() != null) {
                        if (isAdded()) {
                            // Code 0 makes the handler start CertificateLoadTask, which dismisses
                            // the progress dialog.
                            sendResult(0);
                        }
                    } else {
                        sendResult(-1);
                    }
                } catch (Exception e) {
                    sendResult(-1);
                }
            }
        }).start();
    }

    @OnClick
    void clickToggle() {
        // setChecked fires the switch listener, so tapping the row also updates setPinRequired and the
        // explanation text.
        if (switchRequestPin.isChecked()) {
            switchRequestPin.setChecked(false);
        } else {
            switchRequestPin.setChecked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_configuracion, container, false);

        // ButterKnife binding and all setup below happen only when the fragment is attached.
        if (isAdded()) {
            ButterKnife.bind(this, v);

            getActivity().setTitle(R.string.configuracion);
            // The version label reads v25 (4.0.0).
            textViewVersionDetail.setText("v"
                    .concat(String.valueOf(25))
                    .concat(" (")
                    .concat("4.0.0")
                    .concat(")"));

            // The fingerprint row starts hidden, and refreshState shows it again for PIN providers
            // that meet its conditions.
            hideFingerprint();
            updateTypeDescription(BoxApplication.getCertAlias(getActivity()));
            refreshState(BoxApplication.getConfig(getActivity()));

            new CertificateLoadTask().execute();

            // This runs after the load task is started. It sets the switch state before attaching
            // the listener, so the setup itself does not save anything.
            setupPinSwitch();
        }

        return v;
    }

    /**
     * Posts a result code from any thread to handler, where 0 reloads the certificate and -1
     * reports a read error.
     */
    protected void sendResult(int result) {
        Message msg = new Message();

        msg.what = result;
        msg.obj = null;

        handler.sendMessage(msg);
    }

    private void onReadDniError() {
        if (isAdded()) {
            dismissProgressDialog();

            // The progress dialog is closed before the error toast, so the screen can be used
            // again.
            Toast.makeText(getActivity(), R.string.error_read_dni, Toast.LENGTH_SHORT).show();
        }
    }
}
