// Stand-in of the host platform, not part of the library: a date field shown in its format.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateTimeProp extends FieldProp {
    private final String format;

    public DateTimeProp(String name, String format) {
        super(name);
        this.format = format;
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat(format);
    }
}
