/*
 * Options value holding a level and an account name, with instances obtained through builder().
 * equals and hashCode use exactly these two fields, so equal options hash alike.
 */
package app.recall;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class RecallOptions implements Api.ApiOptions.Optional {

    public final int level;
    public final String accountName;

    RecallOptions(int level, String accountName) {
        this.level = level;
        this.accountName = accountName;
    }

    public static RecallOptionsBuilder builder() {
        return new RecallOptionsBuilder();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof RecallOptions)) return false;
        RecallOptions that = (RecallOptions) other;
        // Objects.equal treats two null account names as equal, so options with the same level and
        // no account name compare equal.
        return this.level == that.level
                && Objects.equal(this.accountName, that.accountName);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.level, this.accountName);
    }
}
