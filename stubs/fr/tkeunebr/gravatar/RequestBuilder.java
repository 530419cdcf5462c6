// Stand-in for the Gravatar URL builder's RequestBuilder (fr.tkeunebr.gravatar): builds https://www.gravatar.com/avatar/<md5 of trimmed lower-case e-mail>?s=<size>&d=<default>.
package fr.tkeunebr.gravatar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class RequestBuilder {
    /** The library's Gravatar.DefaultImage ints: MYSTERY_MAN 0, IDENTICON 1, MONSTER 2, WAVATAR 3, RETRO 4, BLANK 5. */
    private static final String[] DEFAULT_IMAGES = {"mm", "identicon", "monsterid", "wavatar", "retro", "blank"};

    private final String hash;
    private int size = -1;
    private String defaultImage;

    RequestBuilder(String email) {
        hash = md5(email == null ? "" : email.trim().toLowerCase(Locale.US));
    }

    public RequestBuilder defaultImage(int gravatarDefaultImage) {
        if (gravatarDefaultImage >= 0 && gravatarDefaultImage < DEFAULT_IMAGES.length) {
            defaultImage = DEFAULT_IMAGES[gravatarDefaultImage];
        }
        return this;
    }

    public RequestBuilder size(int sizeInPixels) {
        if (sizeInPixels < 1 || sizeInPixels > 2048) {
            throw new IllegalArgumentException("Requested image size must be between 1 and 2048");
        }
        size = sizeInPixels;
        return this;
    }

    public String build() {
        StringBuilder url = new StringBuilder("https://www.gravatar.com/avatar/").append(hash);
        String separator = "?";
        if (size > 0) {
            url.append(separator).append("s=").append(size);
            separator = "&";
        }
        if (defaultImage != null) {
            url.append(separator).append("d=").append(defaultImage);
        }
        return url.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
