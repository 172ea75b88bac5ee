/*
 * Serializable entry whose timestamp is turned into a day/month/year string once, in the
 * constructor. Only that formatted text is kept; the other values are stored as passed and read
 * back through getters.
 */
package app.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;

public class Diary implements Serializable {
    private long id;
    private String title, date, author, link, source;

    /**
     * The content argument is stored in author and returned by getContent; likewise image is
     * stored in source and returned by getImage.
     */
    public Diary(long id, String title, long date, String content, String link, String image) {
        this.id = id;
        this.title = title;
        this.date = formatDate(date);
        this.author = content;
        this.link = link;
        this.source = image;
    }

    public String getContent() {
        return author;
    }

    public String getDate() {
        return date;
    }

    /**
     * Reads the epoch milliseconds through a Calendar in the default time zone, adds one to the
     * zero-based month, and pads day and month to two digits. For example, a value falling on 5
     * March 2021 gives 05/03/2021; the year is not padded.
     */
    public String formatDate(long value) {
        Calendar currentDate = Calendar.getInstance();
        DecimalFormat mFormat = new DecimalFormat("00");
        currentDate.setTimeInMillis(value);
        String mYear = Integer.toString(currentDate.get(Calendar.YEAR));
        String mMonth = mFormat.format(currentDate.get(Calendar.MONTH) + 1);
        String mDay = mFormat.format(currentDate.get(Calendar.DAY_OF_MONTH));
        return mDay + "/" + mMonth + "/" + mYear;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return source;
    }

    public String getTitle() {
        return title;
    }
}
