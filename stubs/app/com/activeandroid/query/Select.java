/*
 * Replacement for ActiveAndroid (com.activeandroid), which is not served: reads every row of a
 * model's table, in insertion order.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.List;

public class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }

    public static class From<T extends Model> {
        private final Class<T> type;

        From(Class<T> type) {
            this.type = type;
        }

        public List<T> execute() {
            return Model.query(type, null, null);
        }
    }
}
