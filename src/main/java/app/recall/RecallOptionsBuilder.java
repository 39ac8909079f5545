/*
 * Fluent builder for RecallOptions. Each setter stores its value and returns the same builder, and
 * build passes the stored level and account name to the RecallOptions constructor.
 */
package app.recall;

public final class RecallOptionsBuilder {

    private int level = 9;
    private String accountName;

    RecallOptionsBuilder() {}

    public final RecallOptionsBuilder level(int level) {
        this.level = level;
        return this;
    }

    public final RecallOptionsBuilder accountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public final RecallOptions build() {
        return new RecallOptions(level, accountName);
    }
}
