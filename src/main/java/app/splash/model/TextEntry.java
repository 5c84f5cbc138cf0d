/*
 * An immutable record of five strings: a title, a content text, a range start, a range end and a
 * UUID. The constructor rejects null for every field, so the getters never return null. The range
 * bounds are kept as given and are never parsed or checked against each other.
 */
package app.splash.model;

import kotlin.jvm.internal.Intrinsics;

public final class TextEntry {

        public final String title;
        public final String content;

        public final String rangeStart;

        public final String rangeEnd;

        public final String UUID;

        public TextEntry(String title, String content, String rangeStart, String rangeEnd, String UUID) {
            // Each check throws at the first null argument, before any field is assigned.
            Intrinsics.checkParameterIsNotNull(title, "title");
            Intrinsics.checkParameterIsNotNull(content, "content");
            Intrinsics.checkParameterIsNotNull(rangeStart, "rangeStart");
            Intrinsics.checkParameterIsNotNull(rangeEnd, "rangeEnd");
            Intrinsics.checkParameterIsNotNull(UUID, "UUID");
            this.title = title;
            this.content = content;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.UUID = UUID;
        }

        public final String getContent() {
            return this.content;
        }

        public final String getRangeEnd() {
            return this.rangeEnd;
        }

        public final String getRangeStart() {
            return this.rangeStart;
        }

        public final String getTitle() {
            return this.title;
        }

        public final String getUUID() {
            return this.UUID;
        }
    }
