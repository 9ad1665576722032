package com.pelneto.sample.model;

/**
 * One lesson of the lesson service, as the lesson tasks read it.
 */
public class Lesson {
    public int id;
    public String name;
    public String author;
    public String content;
    public String sound;
}
