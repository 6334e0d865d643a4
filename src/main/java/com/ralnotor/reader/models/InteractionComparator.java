/*
 * Orders INTERACTION records alphabetically by second_drug, ignoring case by lowercasing both
 * names.
 */
package com.ralnotor.reader.models;

import java.util.Comparator;

/**
 * The Class InteractionComparator.
 */
class InteractionComparator implements Comparator<INTERACTION> {
    @Override
    public int compare(INTERACTION d1, INTERACTION d2) {

        return d1.second_drug.toLowerCase().compareTo(d2.second_drug.toLowerCase());
    }

    /**
     * This method takes two INTERACTION arguments, so it is an overload rather than Object.equals,
     * and compare never calls it.
     */
    public boolean equals(INTERACTION d1, INTERACTION d2) {

        return d1.id == d2.id;
    }
}
