/*
 * One download stored as a Sugar ORM record holding a file path, title and format. The
 * four-argument constructor sets the record id itself instead of leaving it to the ORM.
 */
package jalberex.com.jalberex.models;

import com.orm.SugarRecord;

/**
 * A started download, keyed by its DownloadManager id.
 */
public class Download extends SugarRecord {

    private String filepath;
    private String title;
    private String format;

    public Download() {
    }

    public Download(Long id, String filepath, String title, String format) {
        setId(id);
        this.filepath = filepath;
        this.title = title;
        this.format = format;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getTitle() {
        return title;
    }

    public String getFormat() {
        return format;
    }
}
