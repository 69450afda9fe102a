/*
 * Saves the EV filter settings for MainActivity when invoked. Mode 0 stores the model as it is.
 * Every other mode stores a copy made by EvFilter.copy with the host's default region, an empty
 * string and km, so those values reset while the other settings carry over.
 */
package app.ui;

public final class DistanceAction implements l.a_2 {

    public final int mode;
    public final MainActivity host;
    public final EvFilter model;

    public DistanceAction(int mode, EvFilter model, MainActivity host) {
        this.mode = mode;
        this.host = host;
        this.model = model;
    }

    @Override
    public final Object b() {
        switch (mode) {
            case 0:
                EventUtils.saveFilterSettings(this.host, this.model);
                return a.g_2.c;
            // Case 1 and the default branch do the same thing, so every non-zero mode saves the
            // reset copy.
            case 1: {
                MainActivity host = this.host;
                String region = EventUtils.defaultRegion(host);
                EventUtils.saveFilterSettings(host, EvFilter.copy(this.model, null, 0, region, "", "km", 3));
                return a.g_2.c;
            }
            default: {
                MainActivity host = this.host;
                String region = EventUtils.defaultRegion(host);
                EventUtils.saveFilterSettings(host, EvFilter.copy(this.model, null, 0, region, "", "km", 3));
                return a.g_2.c;
            }
        }
    }
}
