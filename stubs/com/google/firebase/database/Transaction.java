// Stand-in for Firebase Realtime Database's Transaction: the handler of runTransaction and the
// success or abort result it returns.
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;
        private final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }

        public boolean isSuccess() {
            return success;
        }

        Object value() {
            return value;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, FirebaseDatabase.copy(resultData.node()));
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
