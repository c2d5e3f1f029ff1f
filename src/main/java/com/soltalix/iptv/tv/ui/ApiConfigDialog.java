/*
 * Shows a modal dialog where the user enters an API server URL, tests it through ApiClient and
 * reports the server address back. Each call to show builds a fresh Dialog, prefills the saved URL
 * and wires helper buttons that rewrite the text field in place. The Connect button and the
 * keyboard Done/Go action share one connect routine. That routine shows progress, disables Connect
 * while a test runs, and on success waits half a second before dismissing and notifying the
 * listener.
 */
package com.soltalix.iptv.tv.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltalix.iptv.tv.R;
import com.soltalix.iptv.tv.api.ApiClient;

public class ApiConfigDialog {

    private final Context context;
    private final ApiClient apiClient;
    private Dialog dialog;
    /**
     * Optional; when it is null a successful connect only closes the dialog.
     */
    private OnApiConfiguredListener listener;

    public interface OnApiConfiguredListener {
        void onApiConnected(String workingUrl);
    }

    public ApiConfigDialog(Context context, ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    public void setOnApiConfiguredListener(OnApiConfiguredListener listener) {
        this.listener = listener;
    }

    public void show(boolean canCancel) {
        // A dialog from an earlier call is closed first, so at most one of these is on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_api_config);
        // When false, the back key and outside taps cannot close it and the Cancel button is
        // hidden below, so the user must connect.
        dialog.setCancelable(canCancel);

        // The window can be null, so its background and size are only set when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        EditText editUrl = dialog.findViewById(R.id.editApiUrl);
        Button btnHttp = dialog.findViewById(R.id.btnPrefixHttp);
        Button btnHttps = dialog.findViewById(R.id.btnPrefixHttps);
        Button btnSuffixApi = dialog.findViewById(R.id.btnSuffixApi);
        Button btnConnect = dialog.findViewById(R.id.btnConnect);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        LinearLayout layoutStatus = dialog.findViewById(R.id.layoutStatus);
        ProgressBar progressConnect = dialog.findViewById(R.id.progressConnect);
        TextView txtStatus = dialog.findViewById(R.id.txtStatus);

        String saved = apiClient.getSavedApiUrl();
        // Prefills the last saved URL and moves the cursor to its end so typing appends.
        if (!saved.isEmpty()) {
            editUrl.setText(saved);
            editUrl.setSelection(saved.length());
        }

        if (canCancel) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        // click prefix helpers
        btnHttp.setOnClickListener(v -> {
            String curr = editUrl.getText().toString().trim();
            if (!curr.startsWith("http://") && !curr.startsWith("https://")) {
                editUrl.setText("http://" + curr);
            }
            editUrl.setSelection(editUrl.getText().length());
        });

        btnHttps.setOnClickListener(v -> {
            String curr = editUrl.getText().toString().trim();
            if (curr.startsWith("http://")) {
                editUrl.setText("https://" + curr.substring(7));
            } else if (!curr.startsWith("https://")) {
                editUrl.setText("https://" + curr);
            }
            editUrl.setSelection(editUrl.getText().length());
        });

        btnSuffixApi.setOnClickListener(v -> {
            String curr = editUrl.getText().toString().trim();
            if (!curr.endsWith("/api")) {
                // Drops one trailing slash so "host/" becomes "host/api" rather than "host//api";
                // text already ending in "/api" is left as is.
                if (curr.endsWith("/")) {
                    curr = curr.substring(0, curr.length() - 1);
                }
                editUrl.setText(curr + "/api");
            }
            editUrl.setSelection(editUrl.getText().length());
        });

        // Shared by the Connect button and the keyboard action so both follow the same checks.
        Runnable doConnect = () -> {
            String url = editUrl.getText().toString().trim();
            // Blank or whitespace-only input shows a fixed error with the spinner hidden and never
            // reaches the API client.
            if (url.isEmpty()) {
                layoutStatus.setVisibility(View.VISIBLE);
                progressConnect.setVisibility(View.GONE);
                txtStatus.setTextColor(context.getResources().getColor(R.color.accent_red));
                txtStatus.setText("กรุณาระบุ URL เซิร์ฟเวอร์ API");
                return;
            }

            layoutStatus.setVisibility(View.VISIBLE);
            progressConnect.setVisibility(View.VISIBLE);
            txtStatus.setTextColor(context.getResources().getColor(R.color.accent_gold));
            txtStatus.setText(R.string.status_connecting);
            // Stays disabled until onError re-enables it; on success it is never re-enabled
            // because the dialog closes.
            btnConnect.setEnabled(false);

            apiClient.testAndConnect(url, new ApiClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String workingUrl) {
                    progressConnect.setVisibility(View.GONE);
                    txtStatus.setTextColor(context.getResources().getColor(R.color.accent_green));
                    txtStatus.setText(R.string.status_success);

                    // The 500 ms delay keeps the success message visible before the dialog closes;
                    // the listener gets the URL the client reports, which may differ from what was
                    // typed.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        if (listener != null) listener.onApiConnected(workingUrl);
                    }, 500);
                }

                @Override
                public void onError(String message) {
                    btnConnect.setEnabled(true);
                    progressConnect.setVisibility(View.GONE);
                    txtStatus.setTextColor(context.getResources().getColor(R.color.accent_red));
                    // Falls back to a fixed message when the client gives no error text.
                    txtStatus.setText(message != null ? message : "ไม่สามารถเชื่อมต่อได้ ตรวจสอบ URL อีกครั้ง");
                }
            });
        };

        btnConnect.setOnClickListener(v -> doConnect.run());

        editUrl.setOnEditorActionListener((v, actionId, event) -> {
            // Both Done and Go trigger a connect unless one is running; returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                if (btnConnect.isEnabled()) doConnect.run();
                return true;
            }
            return false;
        });

        dialog.show();
        // Focus goes to the URL field after showing so the keyboard or remote lands on it.
        editUrl.requestFocus();
    }

    /**
     * False before the first show, because the dialog is only created there.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
