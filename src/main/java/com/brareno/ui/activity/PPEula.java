/*
 * Shows one terms page in a WebView, chosen by an EulaLinkItem passed in the launching Intent
 * under EXTRA_EULA_ITEM. onCreate checks the SDK instance, sets a tiled background and a loading
 * overlay, and installs the clients. setTitleAndContentWithUrl then formats the item's URL
 * resource with the API host for the current target server and adds app_id. The overlay stays
 * until progress reaches 100. A load error hides the page and shows a dialog whose button leaves
 * the activity, and mailto links go to a mail app.
 */
package com.brareno.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * 약관 페이지를 webview 로 보여주는 activity
 */
public class PPEula extends PPBaseActivity {

    private View loadingImage;
    private View loadingLayout;
    /**
     * Callers must put a Parcelable EulaLinkItem under this key, or the activity finishes at once.
     */
    public final static String EXTRA_EULA_ITEM = "eula_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before the layout is inflated when the instance check fails.
        if (!Utility.checkValidInstance(false)) {
            finish();
            return;
        }

        setContentView(R.layout.pp_eula);

        final LinearLayout container = findViewById(R.id.container);
        // Tiling the pattern bitmap in both directions fills the container at any size.
        final BitmapDrawable panel_bg = (BitmapDrawable) getResources().getDrawable(R.drawable.pp_bg_pattern);
        panel_bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        container.setBackgroundDrawable(panel_bg);
        // Tolerates a layout without the loading views: loadingImage stays null and setLoading
        // then does nothing.
        this.loadingLayout = findViewById(R.id.pp_loading_layout);
        if (this.loadingLayout != null) {
            this.loadingImage = this.loadingLayout.findViewById(R.id.pp_loading_progress);
        } else {
            this.loadingImage = null;
        }

        if (this.loadingImage != null) {
            setLoading(true);
        }

        final WebView webView = findViewById(R.id.pp_eula_webview);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    setLoading(false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to a mail app through ACTION_SENDTO and are never loaded in the
                // WebView; other URLs load in place.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no mail app: the link does nothing
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the WebView so the failed page is not shown, then shows the failure
                // dialog; its button runs onBackPressed, which finishes the activity.
                webView.setVisibility(View.GONE);
                UIHelper.showConfirmDiag(PPEula.this, getString(R.string.pp_err_message_fail), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(getResources().getColor(R.color.pp_activity_bg));

        // With no item, finish is called, but the rest of onCreate still runs and sets up the
        // close button.
        EulaLinkItem item = getIntent().getParcelableExtra(EXTRA_EULA_ITEM);
        if (item != null) {
            setTitleAndContentWithUrl(webView, item);
        } else {
            finish();
        }

        Button right_button = findViewById(R.id.pp_right_button);
        right_button.setText(R.string.pp_close);
        right_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Back always closes the activity instead of walking the WebView history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void setTitleAndContentWithUrl(WebView webView, EulaLinkItem item) {
        TextView title_txt = findViewById(R.id.pp_title_text);
        PPCore core = PPCore.getInstance();
        long appId = core.getConfig().appId;
        PPConfig.ApiServer server = core.getConfig().targetServer;
        RequestProcessor.ApiHost host = RequestProcessor.ApiHost.getHostByApiServer(server);
        // getString formats the item's URL resource with host.host as its argument, and app_id is
        // then appended as the only query parameter.
        final String url = getString(item.getUrlRes(), host.host) + "?app_id=" + appId;
        title_txt.setText(getString(item.getTitleRes()));
        webView.loadUrl(url);
    }

    private void setLoading(boolean show) {
        if (loadingImage == null)
            return;

        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            // Before hiding the overlay, scrolls the loaded ScrollView to the top if the layout
            // has one.
            ScrollView scrollView = findViewById(R.id.pp_loaded);
            if (scrollView != null) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
            loadingLayout.setVisibility(View.GONE);
        }

    }
}
