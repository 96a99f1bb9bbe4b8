package at.caltenia.cloud;

/**
 * What the static file says about the app itself.
 */
public class StaticApplication {

    private String aboutLink;

    public StaticApplication(String aboutLink) {
        this.aboutLink = aboutLink;
    }

    public boolean hasAboutLink() {
        return aboutLink != null && aboutLink.length() > 0;
    }

    public String getAboutLink() {
        return aboutLink;
    }
}
