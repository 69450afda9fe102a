/*
 * Holds an immutable set of event search criteria with value equality over all eight fields.
 * equalsExceptName ignores only name, so two searches that differ just in their label match. copy
 * builds a new filter, taking each field from the old one or from the arguments as a bit mask
 * says.
 */
package app.ui;

import m.Checks;
import m.ViewUtils;

public final class EvFilter {
  public final String name, region, kat, sort;
  public final int zeit;
  public final boolean star;
  public final String art; 
  public final int radius;

  public EvFilter(String n, String a, int z, String r, int ra, String k, String s, boolean st) {
    // Only art, region, kat and sort go through checkParam here; name is stored as given.
    Checks.checkParam(a, "art"); Checks.checkParam(r, "region"); Checks.checkParam(k, "kat"); Checks.checkParam(s, "sort");
    this.name=n; this.art=a; this.zeit=z; this.region=r; this.radius=ra; this.kat=k; this.sort=s; this.star=st;
  }

  //equals ohne den suchnamen
  public final boolean equalsExceptName(EvFilter o) { return Checks.eq(art, o.art) && zeit==o.zeit && Checks.eq(region, o.region) && radius==o.radius && Checks.eq(kat, o.kat) && Checks.eq(sort, o.sort) && star==o.star; }
  
  // copy with a bit mask: a set bit keeps the current value; art is always kept, radius and star fall back to 0 and false
  public static EvFilter copy(EvFilter self, String name, int zeit, String region, String kat, String sort, int m) {
    // Mask bits: 1 name, 4 zeit, 8 region, 16 radius, 32 kat, 64 sort, 128 star; bit 2 is never
    // read. Example: m = 5 (1|4) keeps the old name and zeit, takes region, kat and sort from the
    // arguments, and sets radius to 0 and star to false.
    boolean st=false;
    String nm = (m & 1) != 0 ? self.name : name; String ar = self.art;
    int z = (m & 4) != 0 ? self.zeit : zeit; String rg = (m & 8) != 0 ? self.region : region;
    int ra = (m & 16) != 0 ? self.radius : 0; String ka = (m & 32) != 0 ? self.kat : kat; String so = (m & 64) != 0 ? self.sort : sort; boolean fs=(m & 128) != 0 ? self.star : st;
    Checks.checkParam(nm, "name"); Checks.checkParam(ar, "art"); Checks.checkParam(rg, "region"); Checks.checkParam(ka, "kat"); Checks.checkParam(so, "sort");
    return new EvFilter(nm, ar, z, rg, ra, ka, so, fs);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof EvFilter)) return false;
    EvFilter that = (EvFilter) o;
    if (!Checks.eq(name, that.name)) return false; if (!Checks.eq(art, that.art)) return false; if (zeit != that.zeit) return false;
    if (!Checks.eq(region, that.region)) return false; if (radius != that.radius) return false; if (!Checks.eq(kat, that.kat)) return false;
    if (!Checks.eq(sort, that.sort)) return false; if (star != that.star) return false;
    return true;
  }
  
  @Override
  public final int hashCode() { int r = name.hashCode(); r = ViewUtils.hashCombine(r * 31, 31, art);
		r = ViewUtils.hashCombine((Integer.hashCode(zeit) + r) * 31, 31, region); r = ViewUtils.hashCombine((Integer.hashCode(radius) + r) * 31, 31, kat);
		r = ViewUtils.hashCombine(r, 31, sort); r = Boolean.hashCode(star) + r; return r; }
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(); sb.append("EvFilter(name="); sb.append(name); sb.append(", art="); sb.append(art);
    sb.append(", zeit="); sb.append(zeit); sb.append(", region="); sb.append(region); sb.append(", radius="); sb.append(radius);
    sb.append(", kat="); sb.append(kat); sb.append(", sort="); sb.append(sort); sb.append(", star="); sb.append(star);
    sb.append(')'); return sb.toString();
  }
}
