/*
 * Holds the state of one trip share and gives it value equality, a readable form and a JSON form.
 * id, own and hasRefs are fixed, while stand, link and count can change. copy builds a new
 * instance with the same six values. json writes the fields under the keys id, stand, link, eigen,
 * refs and n, and toString uses the same labels.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/* Serialized as JSON. */
public final class ShareInfo
{
    public final String id;
    /**
     * stand, link and count are mutable and also take part in equals and hashCode. Changing them
     * on an instance used as a hash key or set member breaks later lookups.
     */
    public int stand;
    public String link;
    public final boolean own;
    public final boolean hasRefs;
    public int count;

    /**
     * Makes a field-by-field copy. The strings are shared, which String's immutability makes
     * harmless. Later changes to stand, link or count on one copy do not reach the other.
     */
    public static ShareInfo copy( final ShareInfo shareInfo )
    {
        final int stand = shareInfo.stand;
        final String link = shareInfo.link;
        return new ShareInfo( shareInfo.id, stand, link, shareInfo.own, shareInfo.hasRefs, shareInfo.count );
    }

    @Override
    public final boolean equals( final Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( !( o instanceof ShareInfo ) )
        {
            return false;
        }
        final ShareInfo shareInfo = (ShareInfo) o;
        final String id = shareInfo.id;
        if( !Objects.equals( this.id, id ) )
        {
            return false;
        }
        if( this.stand != shareInfo.stand )
        {
            return false;
        }
        if( !Objects.equals( this.link, shareInfo.link ) )
        {
            return false;
        }
        if( this.own != shareInfo.own )
        {
            return false;
        }
        if( this.hasRefs != shareInfo.hasRefs )
        {
            return false;
        }
        return this.count == shareInfo.count;
    }

    @Override
    public final int hashCode()
    {
        // Folds the six fields with factor 31 in declaration order: ((((id*31 + stand)*31 +
        // link)*31 + own)*31 + hasRefs)*31 + count. Boolean.hashCode contributes 1231 for true and
        // 1237 for false. The fields match those compared in equals.
        return Integer.hashCode( this.count ) + ( Boolean.hashCode( this.hasRefs ) + ( Boolean.hashCode( this.own ) + ( ( Integer.hashCode( this.stand ) + this.id.hashCode() * 31 ) * 31 + this.link.hashCode() ) * 31 ) * 31 ) * 31;
    }

    @Override
    public final String toString()
    {
        final String id = this.id;
        final int stand = this.stand;
        final String link = this.link;
        final boolean own = this.own;
        final boolean hasRefs = this.hasRefs;
        final int count = this.count;
        final StringBuilder sb = new StringBuilder( "ShareInfo(id=" );
        sb.append( id );
        sb.append( ", stand=" );
        sb.append( stand );
        sb.append( ", link=" );
        sb.append( link );
        sb.append( ", eigen=" );
        sb.append( own );
        sb.append( ", refs=" );
        sb.append( hasRefs );
        sb.append( ", n=" );
        sb.append( count );
        sb.append( ")" );
        return sb.toString();
    }

    public ShareInfo( final String id, final int stand, final String link, final boolean own, final boolean hasRefs, final int count )
    {
        this.id = id;
        this.stand = stand;
        this.link = link;
        this.own = own;
        this.hasRefs = hasRefs;
        this.count = count;
    }

    public final JSONObject json() throws JSONException
    {
        // Key names differ from field names: own is written as eigen, hasRefs as refs and count as
        // n. Any reader of this JSON must use these keys.
        final JSONObject put = new JSONObject().put( "id", (Object) this.id ).put( "stand", this.stand ).put( "link", (Object) this.link ).put( "eigen", this.own ).put( "refs", this.hasRefs ).put( "n", this.count );
        return put;
    }
}
