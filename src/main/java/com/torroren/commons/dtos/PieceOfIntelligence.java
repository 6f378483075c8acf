package com.torroren.commons.dtos;

/**
 * This class holds a piece of intelligence exchanged between the core and AVAS: a topic and its
 * content as JSON. The SDK only passes it on.
 */
public class PieceOfIntelligence {
    public PieceOfIntelligence(String topic, String contentJson) {
        this.topic = topic;
        this.contentJson = contentJson;
    }

    public final String topic;
    public final String contentJson;
}
