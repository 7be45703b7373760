/*
 * Holds a sound's title, an Integer resource and an Integer id, which SendMessageFragment turns
 * into a message's sound id string.
 */
package com.norvavio.model;

public class Sound {

    private String title;
    private Integer resource;
    private Integer Id;

    /**
     * The parameter order (resource, title, id) differs from the order of the fields.
     */
    public Sound(Integer resource, String title, Integer id){
        this.title = title;
        this.resource = resource;
        this.Id = id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getResource() {
        return resource;
    }

    public void setResource(Integer resource) {
        this.resource = resource;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        this.Id = id;
    }
}
