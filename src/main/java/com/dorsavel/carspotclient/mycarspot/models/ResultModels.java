/*
 * Holds an outcome: success and failure flags plus an optional coded error.
 */
package com.dorsavel.carspotclient.mycarspot.models;

@SuppressWarnings("unused")
public class ResultModels {

    public static class Result {
        public boolean IsSuccess;
        public boolean IsFailure;
        /**
         * Inside ResultModels, Error refers to the nested class below, not to java.lang.Error.
         */
        public Error Error;
    }

    public static class Error {
        public int Code;
        public String Description;
    }
}
