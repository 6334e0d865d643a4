/*
 * Stand-in for the ad service's publishing: encodes the plain ad descriptions of a folder
 * (<name>.properties beside their images) as the AdMessage files the content delivery stand-in
 * serves, with the app's own protobuf runtime (com.ralnotor.proto, compiled into target/classes):
 *
 *     java -cp target/classes stubs/AdFiles.java stubs/ads target/server/ads
 *
 * Keys: id, uid (comma separated; 0 the splash ad, 1000000000 every page), position (1 top,
 * 2 right, 3 bottom, 4 left, 5 full screen), image (a .png, .gif or .jpg beside it; its size is
 * the ad's), expires (a date, yyyy-MM-dd), keyword (comma separated), target_ext_link,
 * target_uid, target_bookmark, alt_text, deleted (true sends the ad as deleted).
 */
import com.ralnotor.proto.ByteString;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.messages.AdMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Reads every .properties description in the input folder and builds one AdMessage for each. It
 * writes the serialized bytes under the same name, with .ad as the extension, creating the output
 * folder if needed.
 */
public class AdFiles {
    /** The app counts time in seconds from 1800 (utils/DateTime.convertJavaTime). */
    private static final long APP_EPOCH = 5364748800L;

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Only .properties files are read, so the images in the same folder are skipped.
        for (File description : in.listFiles((dir, name) -> name.endsWith(".properties"))) {
            Properties ad = new Properties();
            try (FileInputStream stream = new FileInputStream(description)) {
                ad.load(stream);
            }
            AdMessage message = encode(ad, in);
            // The array is sized exactly to the serialized size, so the file holds only the
            // message bytes.
            byte[] data = new byte[message.getSerializedSize()];
            message.writeTo(CodedOutputStream.newInstance(data));
            // replace changes every ".properties" in the name, so "a.properties" becomes "a.ad".
            String name = description.getName().replace(".properties", ".ad");
            Files.write(new File(out, name).toPath(), data);
        }
    }

    private static AdMessage encode(Properties ad, File folder) throws Exception {
        AdMessage message = new AdMessage();
        // id is required; a missing or non-numeric value ends the run with a
        // NumberFormatException.
        message.setAd_message_id(Integer.parseInt(ad.getProperty("id")));
        // A deleted ad carries only its id and content type. No other key is read, so image, uid
        // and expires may be left out.
        if (Boolean.parseBoolean(ad.getProperty("deleted"))) {
            message.setContent_type(AdMessage.CONTENT_TYPE_DELETED);
            return message;
        }
        File image = new File(folder, ad.getProperty("image"));
        // The type comes from the text after the last dot. Anything other than gif or png is sent
        // as JPEG; that includes a name with no dot, where lastIndexOf gives -1 and the whole name
        // is compared.
        String kind = image.getName().substring(image.getName().lastIndexOf('.') + 1);
        message.setContent_type(kind.equals("gif") ? AdMessage.CONTENT_TYPE_GIF
                : kind.equals("png") ? AdMessage.CONTENT_TYPE_PNG : AdMessage.CONTENT_TYPE_JPEG);
        // The image is decoded only for its size. The content is the file's own bytes, not a
        // re-encoding.
        BufferedImage picture = ImageIO.read(image);
        message.setWidth(picture.getWidth());
        message.setHeight(picture.getHeight());
        message.setContent(ByteString.copyFrom(Files.readAllBytes(image.toPath())));
        // Spaces around each uid are trimmed, so "0, 1000000000" gives {0, 1000000000}.
        String[] uids = ad.getProperty("uid").split(",");
        int[] uid = new int[uids.length];
        for (int i = 0; i < uids.length; i++) {
            uid[i] = Integer.parseInt(uids[i].trim());
        }
        message.setUid(uid);
        message.setPosition(Integer.parseInt(ad.getProperty("position")));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The day is parsed as midnight GMT and turned into Unix seconds, then shifted by
        // APP_EPOCH. A parsed time of 86400 s becomes 86400 + 5364748800 = 5364835200.
        message.setExpires(day.parse(ad.getProperty("expires")).getTime() / 1000 + APP_EPOCH);
        if (ad.getProperty("keyword") != null) {
            // Keywords are split on commas without trimming, so a space after a comma stays part
            // of the next keyword.
            message.setKeyword(ad.getProperty("keyword").split(","));
        }
        // The remaining keys are optional and are set only when present, so absent ones keep the
        // message's defaults.
        if (ad.getProperty("target_ext_link") != null) {
            message.setTarget_ext_link(ad.getProperty("target_ext_link"));
        }
        if (ad.getProperty("target_uid") != null) {
            message.setTarget_uid(Integer.parseInt(ad.getProperty("target_uid")));
        }
        if (ad.getProperty("target_bookmark") != null) {
            message.setTarget_bookmark(ad.getProperty("target_bookmark"));
        }
        if (ad.getProperty("alt_text") != null) {
            message.setAlt_text(ad.getProperty("alt_text"));
        }
        return message;
    }
}
