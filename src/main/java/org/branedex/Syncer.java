package org.branedex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pulls the calendar list from the server, then the events of each enabled
 *  calendar; a calendar whose ctag and sync window are unchanged is skipped. */
public class Syncer {
	public static class Result {
		public int calendars, fetched, skipped, events;
		public long from, to;
		public String summary() {
			return L.f("%d calendars: %d refreshed (%d events)", calendars, fetched, events)
					+ (skipped > 0 ? L.f(", %d unchanged", skipped) : "");
		}
	}

	public static Result sync(Dav dav, Model.Store store, long now, int backDays, int fwdDays, boolean force) throws IOException {
		Result r = new Result();
		List<Model.Cal> cals = dav.calendars(dav.calendarHome());
		Map<String, Model.Cal> old = store.calendars();
		Set<String> seen = new HashSet<String>();
		// With backDays 35 and fwdDays 60, the window runs from midnight 35 days ago to midnight
		// 61 days after today's start, so the last day is included.
		long from = ICal.addDays(ICal.startOfDay(now), -backDays);
		long to = ICal.addDays(ICal.startOfDay(now), fwdDays + 1);
		r.from = from; r.to = to;

		for (Model.Cal c : cals) {
			seen.add(c.href);
			Model.Cal was = old.get(c.href);
			// The local enabled flag and last sync window carry over from the stored copy.
			if (was != null) { c.enabled = was.enabled; c.synced = was.synced; }
			// Skipped only when the ctag is non-empty and unchanged and the last fetch used the
			// same window start. Because the start moves each day, every calendar is refetched at
			// least daily.
			boolean fresh = !force && was != null && c.ctag.length() > 0 && c.ctag.equals(was.ctag) && was.synced == from;
			if (!c.enabled) {
				// A disabled calendar keeps no events
				if (was == null || was.synced != 0) store.replaceEvents(c.href, new ArrayList<Model.Ev>());
				c.synced = 0;
				store.saveCalendar(c);
				continue;
			}
			r.calendars++;
			if (fresh) {
				r.skipped++;
				c.ctag = was.ctag;
				store.saveCalendar(c);
				continue;
			}
			List<Model.Ev> evs = dav.events(c, from, to);
			store.replaceEvents(c.href, evs);
			r.events += evs.size();
			// Records the window start that the freshness check compares against.
			c.synced = from;
			store.saveCalendar(c);
			r.fetched++;
		}
		// Calendars deleted server-side leave their data behind otherwise
		for (String href : old.keySet()) if (!seen.contains(href)) store.deleteCalendar(href);
		return r;
	}
}
