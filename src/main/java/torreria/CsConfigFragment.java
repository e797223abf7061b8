/*
 * Login screen for the CsManager config. It validates the user and password fields, requests a
 * ciphered key through CsAuthClient and, on success, saves the login together with the client id
 * and public key from resources. The loggedIn flag decides what the single button does: log in
 * when false, or ask to change user when true. On creation the stored user is read; if that works,
 * the fields are filled and locked and loggedIn is set, and if it throws CsException the form
 * stays editable. The fragment backs out at once when the config is not a CsManager.
 */
package torreria;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.util.Logger;
import app.network.CsAuthClient;
import app.network.keys.CsManager;
import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.crypto.exception.CsException;

public class CsConfigFragment extends Fragment {

    private EditText userField;
    private EditText passwordField;
    private Button loginButton;
    private View loadingView;
    private AlertDialog changeUserDialog;
    private boolean loggedIn = false;

    /**
     * Returns false for a null or empty field, and marks the field with the empty-field error only
     * when the field exists.
     */
    private boolean isPasswordValid() {
        boolean result = passwordField != null && !passwordField.getText().toString().isEmpty();

        if (!result && passwordField != null) {
            passwordField.setError(getString(R.string.cs_empty_error));
        }

        return result;
    }

    /**
     * Applies the same rule as isPasswordValid to the user field.
     */
    private boolean isUserValid() {
        boolean result = userField != null && !userField.getText().toString().isEmpty();

        if (!result && userField != null) {
            userField.setError(getString(R.string.cs_empty_error));
        }

        return result;
    }

    /**
     * Called from the auth success callback. It hides the spinner, saves the returned key password
     * with the entered credentials and leaves the screen. Nothing is saved if the fragment is
     * detached, and any exception while saving shows the storing-error toast and keeps the screen
     * open.
     */
    private void storeCertificate(String keyPassword) {
        if(isAdded()){
            loadingView.setVisibility(View.GONE);
            try {
                Toast.makeText(getActivity(), R.string.cs_success, Toast.LENGTH_SHORT).show();
                int clientId = getResources().getInteger(R.integer.cs_client_id);
                String publicKey = getString(R.string.cs_public_key);
                CsManager certManager = (CsManager) BoxApplication.getConfig(getActivity());
                certManager.saveCsLogin(keyPassword, userField.getText().toString(), passwordField.getText().toString(), publicKey, clientId);
                getActivity().onBackPressed();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.cs_error_storing, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the stored login through the config and returns the form to its editable, logged-out
     * state, so the next click logs in.
     */
    private void logout() {
        ((CsManager) BoxApplication.getConfig(getActivity())).logout();
        userField.setText("");
        passwordField.setText("");
        userField.setEnabled(true);
        passwordField.setEnabled(true);
        loginButton.setText(R.string.cs_login);
        loggedIn = false;
    }

    /**
     * Dismisses the change-user dialog only when it exists and is showing. onStop calls this so
     * the dialog does not stay up once the fragment stops.
     */
    private void dismissDialog() {
        if (changeUserDialog != null && changeUserDialog.isShowing()) {
            changeUserDialog.dismiss();
        }
    }

    private void handleLoginClick() {
        if (!loggedIn) {
            // The checks short-circuit, so when the user is empty the password is never checked
            // and only the user field shows an error.
            if (isUserValid() && isPasswordValid()) {
                loadingView.setVisibility(View.VISIBLE);
                login();
            }
        } else {
            showChangeUserDialog();
        }
    }

    private void login() {
        int clientId = getResources().getInteger(R.integer.cs_client_id);
        String publicKey = getString(R.string.cs_public_key);
        String user = userField.getText().toString();
        String password = passwordField.getText().toString();
        // The request is asynchronous. Both callback paths check isAdded before touching views,
        // because the fragment may be detached by the time they run.
        CsAuthClient.getInstance((CsManager) BoxApplication.getConfig(getActivity())).requestCipheredKeySimple(getContext(), clientId, user, password,
                publicKey, new CsAuthClient.AuthCallback() {
                    @Override
                    public void onError(String error) {
                        Logger.log("CSConfigFragment", "error: " + error);
                        if(isAdded()) {
                            loadingView.setVisibility(View.GONE);
                            // Error codes arrive as strings. "-1" shows the connection message,
                            // "-2" the credentials message, "-9" clears both fields and shows the
                            // too-many-failures message, "-11" shows nothing, and any other code
                            // shows the general error.
                            switch (error) {
                                case "-1":
                                    Toast.makeText(getActivity(), R.string.cs_error_connection, Toast.LENGTH_SHORT).show();
                                    break;
                                case "-2":
                                    Toast.makeText(getActivity(), R.string.cs_error_credentials, Toast.LENGTH_SHORT).show();
                                    break;
                                case "-9":
                                    userField.setText("");
                                    passwordField.setText("");
                                    Toast.makeText(getActivity(), R.string.cs_error_too_much_fail, Toast.LENGTH_SHORT).show();
                                    break;
                                case "-11":
                                    // No message for this code.
                                    break;

                                default:
                                    Toast.makeText(getActivity(), R.string.cs_error_general, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String keyPassword) {
                        storeCertificate(keyPassword);
                    }
                });
    }

    /**
     * Confirming logs out and cancelling only closes the dialog. The dialog is kept in a field so
     * onStop can dismiss it.
     */
    private void showChangeUserDialog() {
        changeUserDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cs_confirm_change_user)
                .setMessage(R.string.cs_confirm_change_user_desc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        changeUserDialog.show();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_cs, container, false);

        // Views are bound only while attached; otherwise the bare layout is returned and the
        // fields stay null.
        if(isAdded()){
            // Leaves at once when the config is not a CsManager, because every later cast to
            // CsManager would throw.
            if (!(BoxApplication.getConfig(getActivity()) instanceof CsManager)) {
                getActivity().onBackPressed();

                return view;
            }

            loginButton = (Button) view.findViewById(R.id.login);
            loadingView = view.findViewById(R.id.loading);

            userField = (EditText) view.findViewById(R.id.user);
            passwordField = (EditText) view.findViewById(R.id.password);

            // If getCsUser throws CsException, loggedIn stays false and the fields stay editable
            // and empty.
            try {
                String user = ((CsManager) BoxApplication.getConfig(getActivity())).getCsUser();
                userField.setText(user);
                // Disable text editing since we are already logged in.
                userField.setEnabled(false);

                // A fixed text fills the disabled password field; the real password is not loaded
                // here.
                passwordField.setText("placeholder");
                // Disable text editing since we are already logged in.
                passwordField.setEnabled(false);

                // Change button text.
                loginButton.setText(R.string.cs_change_user);

                loggedIn = true;
            } catch (CsException ex) {
                Logger.logException(ex);
                loggedIn = false;
            }

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleLoginClick();
                }
            });
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissDialog();
    }
}
