package com.ralnotor.reader.models;

/**
 * The Class INTERACTION.
 */

class INTERACTION {
    
    /** The first_drug_id. */
    int first_drug_id;
    
    /** The second_drug_id. */
    int second_drug_id;
    
    /** The first_drug. */
    String first_drug;
    
    /** The second_drug. */
    String second_drug;    
    
    /** The importance. */
    int importance;
    
    /** The id. */
    int id; //for comparator
}
