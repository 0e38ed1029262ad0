/*
 * Replacement for ActiveAndroid (com.activeandroid), which is not served: the database's name and
 * version.
 */
package com.activeandroid;

import android.content.Context;

public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;

    private Configuration(Builder builder) {
        context = builder.context;
        databaseName = builder.databaseName;
        databaseVersion = builder.databaseVersion;
    }

    public static class Builder {
        private final Context context;
        /**
         * Unset name and version keep these fixed values; ActiveAndroid reads them from the
         * manifest's meta-data instead.
         */
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
