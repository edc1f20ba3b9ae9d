/*
 * Represents an image chat message whose data string packs a full-size image id and a thumbnail id
 * joined by a newline. The constructor splits data into the two ids, getDataFromIds builds that
 * string from two ids, and the setters change the ids without touching data.
 */
package jp.co.obbetec.konnect;

public class ImageMsg extends UserMsg {

    private static final String IMAGE_MESSAGE_DATA_FULLSIZE_ID = "%fullsize_id$";
    private static final String IMAGE_MESSAGE_DATA_THUMBNAIL_ID = "%thumbnail_id$";
    private static final String IMAGE_MESSAGE_DATA_SEPARATOR = "\n";
    /**
     * getDataFromIds replaces both placeholders with real ids, giving the full-size id, a newline,
     * then the thumbnail id.
     */
    private static final String IMAGE_MESSAGE_DATA_TEMPLATE =
            IMAGE_MESSAGE_DATA_FULLSIZE_ID + IMAGE_MESSAGE_DATA_SEPARATOR + IMAGE_MESSAGE_DATA_THUMBNAIL_ID;

    private String imageId;
    private String thumbnailId;

    ImageMsg(String id, String chatRoomId, String senderId, String text, String data, String[] toUsers, String reMsg, int readCount, String extra) {
        super(id, chatRoomId, senderId, text, "image", data, toUsers, reMsg, 0 , 0, null, readCount, extra);
        if (data != null && !"".equals(data)) {
            String[] splitted = data.split(IMAGE_MESSAGE_DATA_SEPARATOR);
            // Ids are set only when data splits into exactly two parts, e.g. "a\nb" gives "a" and
            // "b", while "a" or "a\nb\nc" leave both null.
            if (splitted.length == 2) {
                imageId = splitted[0];
                thumbnailId = splitted[1];
            }
        }
    }

    public ImageMsg(String chatRoomId, String senderId, String text, String[] toUsers, String reMsg, String extra) {
        this(null, chatRoomId, senderId, text, null, toUsers, reMsg, 0, extra);
    }

    public String getImageId() {
        return imageId;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    static String getDataFromIds(String imageId, String thumbnailId) {
        return IMAGE_MESSAGE_DATA_TEMPLATE
                .replace(IMAGE_MESSAGE_DATA_FULLSIZE_ID, imageId)
                .replace(IMAGE_MESSAGE_DATA_THUMBNAIL_ID, thumbnailId);
    }

}
