package org.branedex;

import java.util.List;
import java.util.Map;

/**
 * Data types shared by the store, the views and the sync engine.
 * Everything is plain public fields.
 */
public final class Model {
    /**
     * Never instantiated; it only groups the nested types.
     */
    private Model() {}

    /** A calendar collection. */
    public static class Cal {
        public String href = "";
        public String name = "";
        /**
         * 0xAARRGGBB with alpha 0xFF, so the default is opaque.
         */
        public int color = 0xFF0082C9;
        public boolean enabled = true;   // shown in the views
        public boolean writable = true;  // writing allowed
        public String ctag = "";         // server change token
        /**
         * Starts at 0 until a successful sync sets it.
         */
        public long synced;              // millis of last successful sync
    }

    /** One event occurrence. */
    public static class Ev {
        public long id;            // store row id
        /**
         * Links the event to its collection through the Cal.href string, not an object reference.
         */
        public String cal = "";    // owning Cal.href
        public String href = "";   // resource on the server
        public String etag = "";
        public String uid = "";
        public String title = "";
        public String location = "";
        public String descr = "";
        public long start, end;
        public boolean allDay;
        public boolean recurring;
        public boolean writable = true;
        public int color;
    }

    /** Where calendars and events live. */
    public interface Store {
        Map<String, Cal> calendars();
        void saveCalendar(Cal calendar);
        void deleteCalendar(String calendarHref);

        /** Replace all events of one collection. */
        void replaceEvents(String calendarHref, List<Ev> events);
    }
}
