// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: a piece
// of data that flows between nodes. Its kind travels in its JSON as "type"; properties that a
// subclass does not name are kept as they come.
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.ObjectMapper;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = Metadata.class, name = "metadata"),
        @JsonSubTypes.Type(value = Asset.class, name = "asset"),
        @JsonSubTypes.Type(value = MediaAsset.class, name = "mediaAsset"),
        @JsonSubTypes.Type(value = Link.class, name = "link"),
        @JsonSubTypes.Type(value = Primitive.class, name = "primitive"),
        @JsonSubTypes.Type(value = VideoFrame.class, name = "videoFrame"),
        @JsonSubTypes.Type(value = AudioFormat.class, name = "audioFormat")})
public abstract class Element {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String _id;
    private final Map<String, Object> _properties = new LinkedHashMap<>();

    @JsonProperty("id")
    public String getID() {
        return _id;
    }

    @JsonProperty("id")
    public void setID(String id) {
        _id = id;
    }

    @JsonAnyGetter
    Map<String, Object> otherProperties() {
        return _properties;
    }

    @JsonAnySetter
    void setOtherProperty(String key, Object value) {
        _properties.put(key, value);
    }

    /**
     * The element as JSON; JSON is the only format there is.
     */
    public StringMimeType to(String format) {
        try {
            return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, MAPPER.writeValueAsString(this));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public String toString() {
        return to("").getContent();
    }

    public interface Serializer {

        Optional<StringMimeType> elementToString(Element element);

        Optional<Element> elementFromString(StringMimeType text);

        <ELEMENT extends Element> Optional<ELEMENT> elementFromString(StringMimeType text, Class<ELEMENT> type);

        class Default implements Serializer {
            @Override
            public Optional<StringMimeType> elementToString(Element element) {
                return Optional.of(element.to(""));
            }

            @Override
            public Optional<Element> elementFromString(StringMimeType text) {
                return elementFromString(text, Element.class);
            }

            /**
             * Absent when the text is not the JSON of an element of that type.
             */
            @Override
            public <ELEMENT extends Element> Optional<ELEMENT> elementFromString(StringMimeType text, Class<ELEMENT> type) {
                try {
                    return Optional.fromNullable(MAPPER.readValue(text.getContent(), type));
                } catch (Exception failure) {
                    return Optional.absent();
                }
            }
        }
    }
}
