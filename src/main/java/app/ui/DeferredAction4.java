/*
 * Holds up to three objects plus a state holder and, when b is called, runs one of four deferred
 * UI actions chosen by kind. These actions update a selection and invoke a follow-up, show a
 * calendar dialog, refresh a list adapter, or show a date picker. The four-argument constructors
 * fix kind at 0 and 1. Kinds 2 and above come only from the five-argument constructor, whose
 * caller decides what first, second and third must be.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class DeferredAction4 implements l.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final m.m_2 value;

    public DeferredAction4(final Object first, final Object second, final Object third, final m.m_2 value, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.value = value;
    }

    public DeferredAction4(final m.m_2 value, final String s, final m.m_2 objectHolder, final m.m_2 objectHolder2) {
        this.kind = 0;
        this.value = value;
        this.third = s;
        this.first = objectHolder;
        this.second = objectHolder2;
    }

    public DeferredAction4(final MainActivity mainActivity, final m.m_2 objectHolder, final Country c, final String s) {
        this.kind = 1;
        this.first = mainActivity;
        this.value = objectHolder;
        this.second = c;
        this.third = s;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            // As built by TripListBuilder, value holds the category and first the event type.
            // Choosing any category other than fest therefore clears the event type before the
            // callback held in second runs.
            case 0: {
                this.value.b = (String)this.third;
                if (!m.g_2.a(this.value.b, "fest")) {
                    ((m.m_2)this.first).b = "";
                }
                ((l.a_2)((m.m_2)this.second).b).b();
                return a.g_2.c;
            }
            case 1: {
                Country region;
                // The country is passed only when the state holds land; otherwise the dialog gets
                // a null region.
                if (m.g_2.a(this.value.b, "land")) {
                    region = (Country)this.second;
                }
                else {
                    region = null;
                }
                EventHelper.showCalendarDialog((MainActivity)this.first, region, (String)this.third);
                return a.g_2.c;
            }
            case 2: {
                ((ItemListAdapter)this.first).items = AppListViews.buildResults((MainActivity)this.second, (List)this.third, (String)this.value.b, true);
                ((ItemListAdapter)this.first).notifyDataSetChanged();
                return a.g_2.c;
            }
            default: {
                // The picker opens on today's year, month and day of month from the default
                // calendar.
                final Calendar instance = Calendar.getInstance();
                new DatePickerDialog((MainActivity)this.first, (DatePickerDialog.OnDateSetListener)new DateSetListener((ArrayList)this.second, (TextView)this.third, this.value, 1), instance.get(1), instance.get(2), instance.get(5)).show();
                return a.g_2.c;
            }
        }
    }
}
