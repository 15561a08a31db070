/*
 * Holds the counts of inserted and updated requests and of inserted and deleted allocations from
 * an office planning update, each boxed so it may be null.
 */
package com.dorsavel.carspotclient.mycarspot.models;

@SuppressWarnings("unused")
public class OfficeModels {

    public static class UpdateUserOfficePlanningResult {
        Integer InserteRequestCount;
        Integer UpdatedRequestCount;
        Integer InsertedAllocationsCount;
        Integer DeletedAllocationsCount;
    }
}
