package de.priraria.authenticator;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.Result;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class AddAccountQRFragment extends Fragment implements ZXingScannerView.ResultHandler {
    /**
     * Query parameter names read from the scanned URI.
     */
    private static final String URI_KEY_SECRET = "secret";
    private static final String URI_ISSUER = "issuer";
    private static final String URI_ALGORITHM = "algorithm";
    private static final String URI_PERIOD = "period";
    private static final String URI_DIGITS = "digits";
    private static final String URI_COUNTER = "counter";
    private ZXingScannerView mScannerView;

    /**
     * Filled per scan by handleResult and read by isResultValid, which is why handleResult resets
     * them first.
     */
    private String authority;
    private String securityKey;
    private String serviceName;
    private String algorithm;
    /**
     * Container into which addQRScanningView inserts the scanner view.
     */
    RelativeLayout relativeLayout;

    @Override
    public void onResume() {
        super.onResume();

        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this);
        // Start camera on resume
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop camera on pause
        mScannerView.stopCamera();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the XML Layout file and get a reference to the container RelativeLayout
        final View rootView = inflater.inflate(R.layout.add_account_qr_fragment, container, false);
        relativeLayout = rootView.findViewById(R.id.qr_test);
        addQRScanningView();

        return rootView;
    }

    //Configure scanning View and add it to the container RelativeLayout.
    private void addQRScanningView() {
        // The anonymous subclass replaces the library's view finder overlay with
        // CustomQRScannerView.
        mScannerView = new ZXingScannerView(getActivity()) {   // Programmatically initialize the scanner view
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomQRScannerView(getContext(), null);
            }
        };
        relativeLayout.addView(mScannerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set to null so the delayed resume in handleResult sees that the fragment is gone.
        mScannerView = null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);

    }

    @Override
    public void handleResult(Result rawResult) {
        Uri uri = Uri.parse(rawResult.getText());

        // An opaque URI such as mailto:x has no readable authority or query, so it goes straight
        // to the error dialog.
        if (uri.isHierarchical()) {
            authority = uri.getAuthority();
            // Resetting keeps values from an earlier scan out of this one; the algorithm starts at
            // the default.
            securityKey = null;
            serviceName = null;
            algorithm = getResources().getString(R.string.defaultAlgorithm);
            if (uri.getQueryParameter(URI_KEY_SECRET) != null) {
                securityKey = uri.getQueryParameter(URI_KEY_SECRET);
            }
            if (uri.getQueryParameter(URI_ISSUER) != null) {
                serviceName = uri.getQueryParameter(URI_ISSUER);
            }
            if (uri.getQueryParameter(URI_ALGORITHM) != null) {
                algorithm = uri.getQueryParameter(URI_ALGORITHM);
            }
            String digits;
            if (uri.getQueryParameter(URI_DIGITS) != null) {
                digits = uri.getQueryParameter(URI_DIGITS);
            } else {
                digits = String.valueOf(getResources().getInteger(R.integer.defaultDigits));
            }

            // The account name is the last path segment after its first colon; for example, path
            // /Issuer:alice gives alice. Without a colon the whole segment is used, and with no
            // path it stays empty.
            String accountName = "";
            if (uri.getLastPathSegment() != null) {
                accountName = uri.getLastPathSegment();
                if (accountName.contains(":")) {
                    accountName = accountName.substring(accountName.indexOf(":") + 1);
                }
            }
            if (isResultValid() && getActivity() != null) {
                // A digits, period or counter value that is not a number makes a wrong code too.
                try {
                    AddAccountActivity addAccountActivity = (AddAccountActivity) getActivity();
                    // The type is matched ignoring case and saved uppercased, so totp becomes
                    // TOTP; a missing period falls back to the defaultSeconds resource.
                    if (authority.equalsIgnoreCase(getString(R.string.totp))) {
                        String period = String.valueOf(getResources().getInteger(R.integer.defaultSeconds));
                        if (uri.getQueryParameter(URI_PERIOD) != null) {
                            period = uri.getQueryParameter(URI_PERIOD);
                        }
                        if (period != null && digits != null) {
                            addAccountActivity.saveNewAccount(serviceName, securityKey, accountName, authority.toUpperCase(),
                                    algorithm, Integer.parseInt(period), Integer.parseInt(digits));
                        }
                    } else if (authority.equalsIgnoreCase(getString(R.string.hotp))) {
                        // In this branch the number passed before digits is the counter, which
                        // defaults to the defaultCounter resource.
                        String counter = String.valueOf(getResources().getInteger(R.integer.defaultCounter));
                        if (uri.getQueryParameter(URI_COUNTER) != null) {
                            counter = uri.getQueryParameter(URI_COUNTER);
                        }
                        if (counter != null && digits != null) {
                            addAccountActivity.saveNewAccount(serviceName, securityKey, accountName, authority.toUpperCase(),
                                    algorithm, Integer.parseInt(counter), Integer.parseInt(digits));
                        }
                    }
                } catch (NumberFormatException e) {
                    showErrorDialogWrongQR();
                }
            } else {
                showErrorDialogWrongQR();
            }
        } else {
            showErrorDialogWrongQR();
        }
        Handler handler = new Handler();
        Log.d("TAG", "handler == null");
        if (mScannerView != null) {
            Log.d("TAG", "mScannerView != null");
        } else {
            Log.d("TAG", "mScannerView == null");
        }

        // the fragment may have been destroyed before the preview is resumed
        handler.postDelayed(() -> {
            // Resuming with this fragment as handler lets the next scanned code reach
            // handleResult.
            if (mScannerView != null) {
                mScannerView.resumeCameraPreview(this);
            }
        }, 100);


    }

    /**
     * Key, type, issuer and algorithm must all be present and non-empty, the type must be totp
     * ignoring case, and the algorithm must equal the default exactly; a code without an issuer is
     * therefore rejected.
     */
    private boolean isResultValid() {

        return (securityKey != null && authority != null && serviceName != null && !securityKey.isEmpty() &&
                !authority.isEmpty() && !algorithm.isEmpty() && !serviceName.isEmpty() &&
                (securityKey.length() >= getResources().getInteger(R.integer
                        .minimumSecretLength) || !securityKey.contains(" ")) && authority.equalsIgnoreCase
                (getString(R.string.totp))) && algorithm.equals(getString(R.string.defaultAlgorithm));
    }

    /**
     * Does nothing when detached. Otherwise the camera stops and the view hides while the dialog
     * is up. The dialog cannot be cancelled, so only its retry button shows the view again and
     * restarts the camera.
     */
    private void showErrorDialogWrongQR() {
        if (getActivity() != null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(),
                    R.style.MaterialAlertDialogStyle);

            // setup AlertDialog
            mScannerView.stopCamera();
            mScannerView.setVisibility(View.INVISIBLE);
            builder.setMessage(R.string.qr_wrongCodeErrorMessage)
                    .setPositiveButton(R.string.qr_wrongCodeRetryButtonText, (dialog, id) -> {
                        mScannerView.setVisibility(View.VISIBLE);
                        mScannerView.startCamera();
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
