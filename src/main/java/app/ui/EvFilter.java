/*
 * Holds an immutable set of event search criteria with value equality over all eight fields.
 * equalsExceptName ignores only name, so two searches that differ just in their label match. copy
 * builds a new filter, taking each field from the old one or from the arguments as a bit mask
 * says.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class EvFilter {
  public final String name, region, kat, sort;
  public final int zeit;
  public final boolean star;
  public final String art; 
  public final int radius;

  public EvFilter(String n, String a, int z, String r, int ra, String k, String s, boolean st) {
    // Only art, region, kat and sort go through checkNotNullParameter here; name is stored as given.
    Intrinsics.checkNotNullParameter(a, "art"); Intrinsics.checkNotNullParameter(r, "region"); Intrinsics.checkNotNullParameter(k, "kat"); Intrinsics.checkNotNullParameter(s, "sort");
    this.name=n; this.art=a; this.zeit=z; this.region=r; this.radius=ra; this.kat=k; this.sort=s; this.star=st;
  }

  //equals ohne den suchnamen
  public final boolean equalsExceptName(EvFilter o) { return Intrinsics.areEqual(art, o.art) && zeit==o.zeit && Intrinsics.areEqual(region, o.region) && radius==o.radius && Intrinsics.areEqual(kat, o.kat) && Intrinsics.areEqual(sort, o.sort) && star==o.star; }
  
  // copy with a bit mask: a set bit keeps the current value; art is always kept, radius and star fall back to 0 and false
  public static EvFilter copy(EvFilter self, String name, int zeit, String region, String kat, String sort, int m) {
    // Mask bits: 1 name, 4 zeit, 8 region, 16 radius, 32 kat, 64 sort, 128 star; bit 2 is never
    // read. Example: m = 5 (1|4) keeps the old name and zeit, takes region, kat and sort from the
    // arguments, and sets radius to 0 and star to false.
    boolean st=false;
    String nm = (m & 1) != 0 ? self.name : name; String ar = self.art;
    int z = (m & 4) != 0 ? self.zeit : zeit; String rg = (m & 8) != 0 ? self.region : region;
    int ra = (m & 16) != 0 ? self.radius : 0; String ka = (m & 32) != 0 ? self.kat : kat; String so = (m & 64) != 0 ? self.sort : sort; boolean fs=(m & 128) != 0 ? self.star : st;
    Intrinsics.checkNotNullParameter(nm, "name"); Intrinsics.checkNotNullParameter(ar, "art"); Intrinsics.checkNotNullParameter(rg, "region"); Intrinsics.checkNotNullParameter(ka, "kat"); Intrinsics.checkNotNullParameter(so, "sort");
    return new EvFilter(nm, ar, z, rg, ra, ka, so, fs);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof EvFilter)) return false;
    EvFilter that = (EvFilter) o;
    if (!Intrinsics.areEqual(name, that.name)) return false; if (!Intrinsics.areEqual(art, that.art)) return false; if (zeit != that.zeit) return false;
    if (!Intrinsics.areEqual(region, that.region)) return false; if (radius != that.radius) return false; if (!Intrinsics.areEqual(kat, that.kat)) return false;
    if (!Intrinsics.areEqual(sort, that.sort)) return false; if (star != that.star) return false;
    return true;
  }
  
  @Override
  public final int hashCode() { int r = name == null ? 0 : name.hashCode(); r = (r * 31 + art.hashCode()) * 31;
		r = ((Integer.hashCode(zeit) + r) * 31 + region.hashCode()) * 31; r = ((Integer.hashCode(radius) + r) * 31 + kat.hashCode()) * 31;
		r = (r + sort.hashCode()) * 31; r = Boolean.hashCode(star) + r; return r; }
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(); sb.append("EvFilter(name="); sb.append(name); sb.append(", art="); sb.append(art);
    sb.append(", zeit="); sb.append(zeit); sb.append(", region="); sb.append(region); sb.append(", radius="); sb.append(radius);
    sb.append(", kat="); sb.append(kat); sb.append(", sort="); sb.append(sort); sb.append(", star="); sb.append(star);
    sb.append(')'); return sb.toString();
  }
}
