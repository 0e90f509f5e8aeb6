/*
 * Models one welcome message as a type string plus one optional payload object per message kind,
 * and the nested classes are plain holders for those payloads. Every class here ignores unknown
 * JSON properties, so extra fields in stored or incoming JSON do not make deserialization fail.
 */
package com.tormeria.scrm.domain.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 欢迎语消息，msgType 为 text、image、video、file、link 或 miniprogram
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WelcomeMessageDTO {
    /**
     * Names the payload kind; nothing in this class checks that the matching payload field is set
     * or that the others are null.
     */
    private String msgType;
    private Text text;
    private Image image;
    private Video video;
    private File file;
    private Link link;
    private Miniprogram miniprogram;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Text {
        private String content;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image {
        private String mediaId;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Video {
        private String mediaId;
        private String title;
        private String description;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class File {
        private String mediaId;
        private String filename;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link {
        private String title;
        private String description;
        private String url;
        private String picUrl;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Miniprogram {
        private String appid;
        private String title;
        /**
         * The mini program cover is given as a media id, not as a picture URL as in Link.
         */
        private String picMediaId;
        private String page;
    }
}
