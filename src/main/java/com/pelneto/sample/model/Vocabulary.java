package com.pelneto.sample.model;

/**
 * A German word with its first translation, example sentence and example translation. Each field
 * starts empty, since GenerateInfoVocabulary reads the translation's length whether or not one was
 * found.
 */
public class Vocabulary {
    public String name = "";
    public String mean = "";
    public String example1 = "";
    public String mean_exmaple1 = "";
}
