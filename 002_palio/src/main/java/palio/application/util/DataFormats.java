package palio.application.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import torn.util.Formatter;

/**
 * Klasa-źródło formatów daty, czasu i timestampów. Formatem wprowadzania danych daty i timestampu jest zawsze jeden format "dd/MM/yyyy". Przy
 * czym:<br>
 * <ul>
 * <li>{@link #inputDateFormat} używany przy edycji daty.
 * <li>{@link #inputTimestampFormat} używany przy edycji timestampu.
 * </ul>
 * Do wyświetlania:<br>
 * <ul>
 * <li>{@link #shortDateFormat} Format daty "krótki".
 * <li>{@link #longDateFormat} Format daty "długi".
 * <li>{@link #shortTimestampFormat} Format timestampu "krótki".
 * <li>{@link #longTimestampFormat} Format timestampu "długi".
 * <li>{@link #timeFormat} Format czasu.
 * </ul>
 */

public class DataFormats
{
    /**
     * Timestamps are entered with the same date-only pattern as dates.
     */
    public static final DateFormat
            inputDateFormat = createDateFormat("dd/MM/yyyy"),
            inputTimestampFormat = createDateFormat("dd/MM/yyyy"),
            timeFormat = createDateFormat("HH:mm:ss"),
            shortTimestampFormat = createDateFormat("dd/MM/yyyy, HH:mm"),
            longTimestampFormat = createDateFormat("dd MMM yyyy, EEE HH:mm"),
            shortDateFormat = createDateFormat("dd/MM/yyyy"),
            longDateFormat = createDateFormat("dd MMM yyyy");

    private final static String trueValue = "tak", falseValue = "nie";

    public final static Formatter genericFormatter = new Formatter()
    {
        @Override
        public String format(final Object object)
        {
            // Expects a non-null object. formatObject maps null to "" before any formatter is
            // called.
            return object.toString();
        }
    };

    public final static Formatter timeFormatter = createFormatter(timeFormat);
    public final static Formatter dateFormatter = createFormatter(longDateFormat);
    public final static Formatter timestampFormatter = createFormatter(longTimestampFormat);

    public final static Formatter collectionFormatter = new Formatter()
    {
        @Override
        public String format(final Object object)
        {
            final StringBuffer text = new StringBuffer(128);
            boolean firstAppended = false;

            // Elements are joined with ", ", so [a, b, c] gives "a, b, c". An empty collection
            // gives "".
            for (final Object element : (Collection<?>) object)
            {
                if (firstAppended)
                    text.append(", ");
                else
                    firstAppended = true;

                text.append(element.toString());
            }

            return text.toString();
        }
    };

    public static final Formatter booleanFormatter = new Formatter()
    {
        @Override
        public String format(final Object object)
        {
            // Compared by identity with Boolean.TRUE. Every other object yields falseValue.
            return object == Boolean.TRUE ? trueValue : falseValue;
        }
    };


    public static final Formatter numberFormatter = new Formatter()
    {
        @Override
        public String format(final Object value)
        {
            return value.toString();
        }
    };

    private final static Calendar calendar = Calendar.getInstance();

    private static DateFormat createDateFormat(final String pattern)
    {
        final SimpleDateFormat format = new SimpleDateFormat(pattern);

        // Each format gets its own calendar in the default zone and locale.
        format.setCalendar(Calendar.getInstance());
        // Strict parsing: a 31st day in February is rejected instead of rolling over into March.
        format.setLenient(false);

        return format;
    }

    /**
     * Zwraca formattera do formatowania pól danej klasy. Dla dat, czasów, timestampów, kolekcji i wartości logicznych zwraca formattera
     * właściwego dla danego typu, dla pozostałych klas formattera uniwersalnego.
     */

    public static Formatter getFormatterForClass(final Class<?> type)
    {
        if (type == Date.class)
            return dateFormatter;

        if (type == java.sql.Date.class)
            return dateFormatter;

        if (type == Time.class)
            return timeFormatter;

        if (type == Timestamp.class)
            return timestampFormatter;

        // Types are matched exactly, so List or ArrayList falls through to the generic formatter.
        if (type == Collection.class)
            return collectionFormatter;

        if (type == Boolean.class)
            return booleanFormatter;

        return genericFormatter;
    }

    /**
     * Zwraca formattera do formatowania danego obiektu. Dla kolekcji zwraca formattera kolekcji, dla dat formattera czasu, daty lub timestampu
     * dobieranego na podstawie zerowych pól (czas ma datę 1 stycznia 1970), dla pozostałych obiektów formattera uniwersalnego.
     */

    public static Formatter getFormatterForObject(final Object object)
    {
        if (object instanceof Date)
            synchronized (calendar)
            {
                final Date date = (Date) object;

                calendar.setTime(date);

                // Fields are read in the default time zone. A value on 1 January 1970 is treated
                // as a pure time, so a Time of 14:30 prints as "14:30:00".
                if (calendar.get(Calendar.YEAR) == 1970 && calendar.get(Calendar.MONTH) == Calendar.JANUARY && calendar.get(Calendar.DATE) == 1)
                    return timeFormatter;

                // Midnight on any other day is a plain date. Any other value is a full timestamp.
                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0)
                    return dateFormatter;

                return timestampFormatter;
            }

        if (object instanceof Collection)
            return collectionFormatter;

        return genericFormatter;
    }

    public static final Formatter createFormatter(final DateFormat dateFormat)
    {
        return new Formatter()
        {
            @Override
            public String format(final Object object)
            {
                // The object must be a Date or one of its subclasses, otherwise the cast throws
                // ClassCastException.
                return dateFormat.format((Date) object);
            }
        };
    }

    public static String formatObject(final Object object, final Class<?> clas)
    {
        return object == null ? "" : getFormatterForClass(clas).format(object);
    }

    public static String formatObject(final Object object)
    {
        return object == null ? "" : getFormatterForObject(object).format(object);
    }
}
