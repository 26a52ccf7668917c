package com.zenrira.song.yalila.remix;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * {@link AndromoAboutActivity} shows the standard <em>About Dialog</em> for Andromo applications.
 */
public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar colour calls exist only from Lollipop on. The system-bar-backgrounds flag
        // must be set for the colour to be drawn. The colour comes from the theme's
        // colorPrimaryDark attribute via ThemeColors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.resolveColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        // The toolbar can only be found after setContentView. If it is missing, the action bar may
        // be null, which is why the configuration below is guarded.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        else
            Log.e("AndromoAboutActivity","Could not find toolbar in layout.");

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The title is the about_dialog_title format string with the app name as its argument.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView appVersionText = (TextView)findViewById(R.id.app_version);
        // Html.fromHtml lets markup in the format string render as styled text. The version name
        // is supplied by AppVersion.
        if (appVersionText != null)
            appVersionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
                    AppVersion.getVersionName(this))));

        final TextView appDeveloperText = (TextView)findViewById(R.id.app_developer);
        if (appDeveloperText != null) {
            appDeveloperText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            appDeveloperText.setVisibility(View.VISIBLE);
        }

        final TextView buildVersionText = (TextView)findViewById(R.id.build_version);
        if (buildVersionText != null)
            buildVersionText.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));

        final TextView copyrightText = (TextView)findViewById(R.id.copyright);
        if (copyrightText != null)
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));

        // GONE removes the notice from layout entirely, rather than leaving blank space as
        // INVISIBLE would.
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);

        final View separator = findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);

        // The branding views are hidden with GONE, so they take no space on screen.
        final View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null)
            aboutAndromo.setVisibility(View.GONE);

        final View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);

        final View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);

        final TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null)
            customText.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home id is the up arrow enabled in onCreate. Finishing returns to the previous
            // screen, and the event is still passed to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
