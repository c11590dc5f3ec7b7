// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: JSON
// reading and writing through Jackson 1.x.
package com.obmevan.share.utils.json.parsing;

import org.codehaus.jackson.map.ObjectMapper;

import java.util.concurrent.Callable;

public interface JSON {

    Result<Object> parse(String text);

    <T> Result<T> parse(String text, Class<T> type);

    Result<String> stringify(Object object);

    /**
     * The outcome of a conversion: its value, or the failure that or() hides and getOrRethrow()
     * throws.
     */
    final class Result<T> {
        private final T _value;
        private final Exception _failure;

        private Result(T value, Exception failure) {
            _value = value;
            _failure = failure;
        }

        static <T> Result<T> of(Callable<T> conversion) {
            try {
                return new Result<>(conversion.call(), null);
            } catch (Exception failure) {
                return new Result<>(null, failure);
            }
        }

        public T or(T fallback) {
            return _failure == null ? _value : fallback;
        }

        public T getOrRethrow() {
            if (_failure != null) {
                throw new IllegalArgumentException(_failure.getMessage(), _failure);
            }
            return _value;
        }
    }

    class Default implements JSON {
        private static final ObjectMapper MAPPER = new ObjectMapper();

        @Override
        public Result<Object> parse(String text) {
            return parse(text, Object.class);
        }

        @Override
        public <T> Result<T> parse(String text, Class<T> type) {
            return Result.of(() -> MAPPER.readValue(text, type));
        }

        @Override
        public Result<String> stringify(Object object) {
            return Result.of(() -> MAPPER.writeValueAsString(object));
        }
    }
}
