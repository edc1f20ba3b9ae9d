/*
 * A user message of type "file" whose data string packs a file id and a filename as
 * "fileId\nfilename"; the package constructor splits that string and getDataFromIdFilename builds
 * it.
 */
package jp.co.obbetec.konnect;

public class FileMsg extends UserMsg {
    private String fileId;
    private String filename;

    FileMsg(
            String id,
            String roomId,
            String userId,
            String body,
            String data,
            String[] to,
            String reMsg,
            int remainingReadCount,
            String extra) {

        super(
                id,
                roomId,
                userId,
                body,
                "file",
                data,
                to,
                reMsg,
                0,
                0,
                null,
                remainingReadCount,
                extra);

        // Only exactly two parts are accepted, e.g. "f12\nreport.pdf" gives fileId "f12" and
        // filename "report.pdf"; a filename with its own newline gives three parts and leaves both
        // fields null.
        if (data != null && !"".equals(data)) {
            String[] splitted = data.split("\n");

            if (splitted.length == 2) {
                fileId = splitted[0];
                filename = splitted[1];
            }
        }
    }

    /**
     * Builds a new outgoing message with null id and data, so fileId and filename stay null until
     * their setters are called.
     */
    public FileMsg(
                   String roomId,
                   String userId,
                   String msg,
                   String[] to,
                   String reMsg,
                   String extra) {
        this(
                null,
                roomId,
                userId,
                msg,
                null,
                to,
                reMsg,
                0,
                extra);
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * The reverse of the constructor's split; the pair survives the round trip only when neither
     * part contains a newline.
     */
    static String getDataFromIdFilename(String fileId, String filename) {
        return fileId + "\n" + filename;
    }
}
