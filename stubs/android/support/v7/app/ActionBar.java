// Stand-in for the support library's ActionBar, with its obfuscated member names: each call is one
// call on the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home area. */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Shows or hides the home area's logo. */
    public void b(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Shows the title. */
    public void c() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home area clickable. */
    public void b() {
        bar.setHomeButtonEnabled(true);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
