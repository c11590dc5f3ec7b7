// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: a media
// package, with its sources, its outputs and where it is published.
package com.obmevan.share.processor.data_provider.media_package;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface MediaPackage {

    Optional<File> getRoot();

    String getTitle();

    String getID();

    Map<String, Source> getSources();

    Map<String, Output> getOutputs();

    class Source {
        private String _sourceID;
        private List<Element> _elements = ImmutableList.of();

        public String getSourceID() {
            return _sourceID;
        }

        public Collection<Class<? extends Element>> getElementTypes() {
            return _elements.stream().map(Element::getClass).collect(Collectors.toList());
        }

        public <ELEMENT extends Element> Optional<ELEMENT> getElementOfType(Class<ELEMENT> type) {
            return Optional.fromJavaUtil(_elements.stream().filter(type::isInstance).map(type::cast).findFirst());
        }

        protected void setSourceID(String sourceID) {
            _sourceID = sourceID;
        }

        protected void setElements(Iterable<Element> elements) {
            _elements = ImmutableList.copyOf(elements);
        }

        @Override
        public String toString() {
            return "Source(" + _sourceID + ", " + _elements + ")";
        }
    }

    class Output {
        private final String _entry;
        private final Element _element;
        private List<Source> _sources = ImmutableList.of();
        private File _file;
        private String _type;

        public Output(String entry, Element element) {
            _entry = entry;
            _element = element;
        }

        public Element getElement() {
            return _element;
        }

        public Optional<File> getFile() {
            return Optional.fromNullable(_file);
        }

        protected void setSources(Iterable<? extends Source> sources) {
            _sources = ImmutableList.copyOf(sources);
        }

        protected void setFile(File file) {
            _file = file;
        }

        protected void setType(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return "Output(" + _entry + ", " + _element + ", file=" + _file + ", type=" + _type + ", sources="
                    + _sources.stream().map(Source::getSourceID).collect(Collectors.toList()) + ")";
        }
    }

    class Destination {
        private List<Output> _consumes = ImmutableList.of();
        private Map<String, Output> _outputs = ImmutableMap.of();

        protected void setConsumes(Iterable<? extends Output> consumes) {
            _consumes = ImmutableList.copyOf(consumes);
        }

        protected void setOutputs(Map<String, ? extends Output> outputs) {
            _outputs = ImmutableMap.copyOf(outputs);
        }

        @Override
        public String toString() {
            return "Destination(consumes " + _consumes.size() + " outputs, outputs=" + _outputs + ")";
        }
    }
}
