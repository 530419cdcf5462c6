// Stand-in for the Gravatar URL builder (fr.tkeunebr.gravatar, not served): Gravatar.init().with(email) starts a RequestBuilder.
package fr.tkeunebr.gravatar;

public class Gravatar {
    private static final Gravatar INSTANCE = new Gravatar();

    private Gravatar() {
    }

    public static Gravatar init() {
        return INSTANCE;
    }

    public RequestBuilder with(String email) {
        return new RequestBuilder(email);
    }
}
