/*
 * Builds the filter objects that query execution uses to test a field value reached through a
 * document scanner, and rebuilds them from a stream. Each factory returns a GridMongoFilter
 * subclass tagged with a type byte. Its writeTo calls super.writeTo and then appends its operands,
 * and readFrom reads the tag byte and then reads those operands in the same order before calling
 * the matching factory. Filters that look inside an array or document save the scanner position,
 * descend, and restore the position in a finally block, so the caller's scanner is left where it
 * was. Regex and the document equality filters keep buffers or scanners that every apply call
 * overwrites.
 */
package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.LazyBSONCallback;
import org.bson.LazyBSONObject;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoLazyCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoComparator;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParserException;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Static factories for all filter kinds, plus the matching deserializer readFrom; the nested
 * classes hold the filters that need more than an anonymous subclass.
 */
public class GridMongoFilterFactory {
    /**
     * Matches nothing, whether the field is present or missing; readFrom returns this same
     * instance for the FALSE tag, so it carries no operands.
     */
    public static final GridMongoFilter ALWAYS_FALSE = new GridMongoFilter(GridMongoFilter.FALSE) {
        @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry) {
            return false;
        }
    };

    /**
     * Matches everything, including a missing field (null scanner); readFrom returns this same
     * instance for the TRUE tag.
     */
    public static final GridMongoFilter ALWAYS_TRUE = new GridMongoFilter(GridMongoFilter.TRUE) {
        @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry) {
            return true;
        }
    };

    /**
     * Negates the inner filter, passing the same scanner and arrElementQry through. A missing
     * field that the inner filter rejects therefore matches here. It is serialized as the NOT tag
     * followed by the inner filter, which readFrom reads back recursively.
     */
    public static GridMongoFilter not(final GridMongoFilter fltr) {
        return new GridMongoFilter(GridMongoFilter.NOT) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry)
                throws GridException {
                return !fltr.apply(ctx, sc, arrElementQry);
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                fltr.writeTo(out);
            }
        };
    }

    /**
     * A null scanner means the field is absent, so the filter matches when presence equals the
     * flag; for example, exists(false) on a missing field gives (false) == false, which is true.
     */
    public static GridMongoFilter exists(final boolean exists) {
        return new GridMongoFilter(GridMongoFilter.EXISTS) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry) {
                return (sc != null) == exists;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeBoolean(exists);
            }
        };
    }

    /**
     * A missing field never matches; otherwise the scanner's BSON type byte must equal the
     * requested type exactly.
     */
    public static GridMongoFilter type(final byte type) {
        return new GridMongoArrayTraverseFilter(GridMongoFilter.TYPE) {
            @Override protected boolean applyFieldNotFound(GridMongoExecutionContext ctx) {
                return false;
            }

            @Override protected boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc) {
                return sc.type() == type;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeByte(type);
            }
        };
    }

    /**
     * and() and all() both build GridMongoAndFilter; only the AND or ALL tag differs, and readFrom
     * rebuilds each with the tag it was written with.
     */
    public static GridMongoCompoundFilter and() {
        return and(GridMongoFilter.AND);
    }

    public static GridMongoCompoundFilter all() {
        return and(GridMongoFilter.ALL);
    }

    private static GridMongoCompoundFilter and(byte type) {
        return new GridMongoAndFilter(type);
    }

    /**
     * or() and in() build the same class. The tags OR and IN keep them apart when they are read
     * back.
     */
    public static GridMongoCompoundFilter or() {
        return or(GridMongoFilter.OR);
    }

    public static GridMongoCompoundFilter in() {
        return or(GridMongoFilter.IN);
    }

    private static GridMongoCompoundFilter or(byte type) {
        return new GridMongoOrFilter(type);
    }

    /**
     * Serialized as the NOR tag alone plus whatever GridMongoNorFilter writes; readFrom rebuilds
     * it through its stream constructor.
     */
    public static GridMongoCompoundFilter nor() {
        return new GridMongoNorFilter();
    }

    /**
     * Equality through the array-traversing base class; a missing field matches only when val is
     * null (see Equals.applyFieldNotFound).
     */
    public static GridMongoFilter eq(GridMongoValueAdapter val) {
        return new Equals(GridMongoFilter.EQ, val);
    }

    public static GridMongoFilter eqAll(GridMongoValueAdapter val) {
        return new Equals(GridMongoFilter.EQ_ALL, val) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry)
                throws GridException {
                // Always passes false for arrElementQry to the inherited apply, whatever the
                // caller passed in.
                return super.apply(ctx, sc, false);
            }
        };
    }

    /**
     * Not an array-traversing filter: it handles missing fields and arrays itself.
     */
    public static GridMongoFilter ne(GridMongoValueAdapter val) {
        return new SingleValueFilter(val, GridMongoFilter.NE) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry) {
                // A missing field matches unless the filter value is null, so ne(null) rejects a
                // document that lacks the field.
                if (sc == null)
                    return val.type() != GridMongoValue.TYPE_NULL;

                // For a whole array field, it matches only if no element equals val; an empty
                // array therefore matches.
                if (!arrElementQry && sc.type() == GridMongoValue.TYPE_ARRAY) {
                    int pos = sc.position();

                    try {
                        sc.down();

                        while (sc.next()) {
                            if (val.compareTo(sc) == 0)
                                return false;
                        }

                        return true;
                    }
                    finally {
                        // Restores the scanner to the array value itself, so the caller can keep
                        // scanning from there.
                        sc.position(pos, false);
                    }
                }

                // Scalars, and any value scanned as an array element, are compared directly; an
                // array element that is itself an array is compared as a whole.
                return val.compareTo(sc) != 0;
            }
        };
    }

    /**
     * vals and sortOrder must describe the same fields in the same order; the constructor asserts
     * more than one field.
     */
    public static GridMongoFilter compositeGte(GridMongoValueAdapter[] vals, GridMongoSortOrder sortOrder) {
        return new CompositeGtLtFilter(GridMongoFilter.COMPOSITE_GTE, vals, sortOrder);
    }

    public static GridMongoFilter compositeLt(GridMongoValueAdapter[] vals, GridMongoSortOrder sortOrder) {
        return new CompositeGtLtFilter(GridMongoFilter.COMPOSITE_LT, vals, sortOrder);
    }

    /**
     * Compares a multi-field key built from the filter values against the key built from the whole
     * document for the same fields. The comparator follows the sort order's per-field directions.
     */
    private static class CompositeGtLtFilter extends GridMongoFilter {
        private final GridMongoSortOrder sortOrder;

        private final GridMongoCompositeKey key;

        private final GridMongoCompositeKeyDefinition keyDef;

        private final GridMongoComparator cmp;

        private CompositeGtLtFilter(byte type, GridMongoValueAdapter[] vals, GridMongoSortOrder sortOrder) {
            super(type);

            // These checks run only when assertions are enabled; with one value the single-field
            // gt/lt filters are expected instead.
            assert vals.length > 1 : "Regular gt/lt filters should be used for single value.";
            assert vals.length == sortOrder.fieldsNumber();

            assert (type == GridMongoFilter.COMPOSITE_GTE || type == GridMongoFilter.COMPOSITE_LT);

            this.sortOrder = sortOrder;
            // The key definition lists the fields whose values are pulled from each document; key
            // holds the filter's values in that same order.
            keyDef = new GridMongoCompositeKeyDefinition(Arrays.asList(sortOrder.fields()));
            key = new GridMongoCompositeKey(vals);
            cmp = new GridMongoComparator(sortOrder.order(), true);
        }

        /** {@inheritDoc} */
        @Override public boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc, boolean arrElementQry)
            throws GridException {
            // Uses sc.document(), the whole document, regardless of the scanner's current position
            // or arrElementQry, so sc must not be null here.
            GridMongoLazyCompositeKey docKey = new GridMongoLazyCompositeKey(ctx, keyDef, sc.document());

            // The filter key is compared against the document key. For COMPOSITE_GTE the result must be <= 0,
            // meaning the document key is >= the filter key. For COMPOSITE_LT it must be > 0, meaning the
            // document key is below it.
            int cmpRes = cmp.compare(key, docKey);

            switch (type()) {
                case GridMongoFilter.COMPOSITE_GTE:
                    return cmpRes <= 0;
                case GridMongoFilter.COMPOSITE_LT:
                    return cmpRes > 0;
                default:
                    // Reachable only if the constructor's type assertion was skipped with an
                    // invalid tag.
                    throw new IllegalStateException("Invalid filter type: " + type());
            }
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            // Writes the value count, then each value, then the sort order; readFrom below reads
            // them back in exactly this order.
            out.writeInt(key.fields());

            for (int i = 0; i < key.fields(); i++)
                key.fieldValue(i).writeTo(out);

            sortOrder.writeTo(out);
        }

        /**
         * The tag has already been read by the outer readFrom, so it is passed in rather than read
         * again.
         */
        private static CompositeGtLtFilter readFrom(byte type, DataInput in) throws IOException {
            int fields = in.readInt();

            GridMongoValueAdapter[] vals = new GridMongoValueAdapter[fields];

            for (int i = 0; i < fields; i++)
                vals[i] = GridMongoValueAdapter.readFrom(in);

            GridMongoSortOrder sortOrder = GridMongoSortOrder.readFrom(in);

            return new CompositeGtLtFilter(type, vals, sortOrder);
        }
    }

    /**
     * Base for gt, gte, lt and lte: a value matches only when its type order equals the filter
     * value's type order, so gt(5) never matches a string field. A missing field never matches.
     */
    private static abstract class GtLtFilter extends GridMongoArrayTraverseFilter
        implements GridMongoSingleValueFilter {
        protected GridMongoValueAdapter val;

        protected GtLtFilter(final byte fltrType, final GridMongoValueAdapter val) {
            super(fltrType);

            this.val = val;
        }

        /** {@inheritDoc} */
        @Override protected boolean applyFieldNotFound(GridMongoExecutionContext ctx) {
            return false;
        }

        /** {@inheritDoc} */
        @Override protected final boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc) {
            // The type order check runs first, so doApply only compares values of the same type
            // order; for example, a number filter against a string field returns false without
            // comparing.
            return val.typeOrder() == GridMongoValueAdapter.typeOrder(sc.type()) && doApply(sc);
        }

        /**
         * Compares the scanned value with this filter's value; both have the same type order.
         */
        protected abstract boolean doApply(GridMongoDocumentScanner sc);

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            val.writeTo(out);
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter value() {
            return val;
        }
    }

    public static GridMongoFilter gt(final GridMongoValueAdapter val) {
        return new GtLtFilter(GridMongoFilter.GT, val) {
            @Override protected boolean doApply(GridMongoDocumentScanner sc) {
                // compareTo is filter value against field, so a negative result means the field is
                // larger; for example, val 5 and field 7 give a negative result, which matches.
                return val.typeOrderSafeCompareTo(sc) < 0;
            }
        };
    }

    public static GridMongoFilter gte(final GridMongoValueAdapter val) {
        return new GtLtFilter(GridMongoFilter.GTE, val) {
            @Override protected boolean doApply(GridMongoDocumentScanner sc) {
                // Matches when the field is greater than or equal to val (comparison result zero
                // or negative).
                return val.typeOrderSafeCompareTo(sc) <= 0;
            }
        };
    }

    public static GridMongoFilter lt(final GridMongoValueAdapter val) {
        return new GtLtFilter(GridMongoFilter.LT, val) {
            @Override protected boolean doApply(GridMongoDocumentScanner sc) {
                // A positive result means val is larger, so the field is below it.
                return val.typeOrderSafeCompareTo(sc) > 0;
            }
        };
    }

    public static GridMongoFilter lte(final GridMongoValueAdapter val) {
        return new GtLtFilter(GridMongoFilter.LTE, val) {
            @Override protected boolean doApply(GridMongoDocumentScanner sc) {
                // Matches when the field is less than or equal to val.
                return val.typeOrderSafeCompareTo(sc) >= 0;
            }
        };
    }

    /**
     * Matches when at least one element of an array field satisfies the inner filter. A missing
     * field, a non-array field, or a call made for an array element (arrElementQry true) never
     * matches.
     */
    public static GridMongoFilter elemMatch(final GridMongoFilter fltr) {
        return new GridMongoFilter(GridMongoFilter.ELEM_MATCH) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry)
                throws GridException {
                if (arrElementQry || (sc == null || sc.type() != GridMongoValue.TYPE_ARRAY))
                    return false;

                int pos = sc.position();

                try {
                    // After the guard, arrElementQry is always false, so each element is passed to
                    // the inner filter as if it were a top-level value.
                    sc.down();

                    while (sc.next()) {
                        if (fltr.apply(ctx, sc, arrElementQry)) {
                            // Records the first matching element's offset from the array's start
                            // in the context before returning; later elements are not examined.
                            ctx.matchElementOffset(sc.position() - pos);

                            return true;
                        }
                    }

                    return false;
                }
                finally {
                    sc.position(pos, false);
                }
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                fltr.writeTo(out);
            }
        };
    }

    /**
     * Matches array fields with exactly size elements; a missing or non-array field never matches.
     */
    public static GridMongoFilter size(final int size) {
        assert size >= 0 : size;

        return new GridMongoFilter(GridMongoFilter.SIZE) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry) {
                if (sc == null || sc.type() != GridMongoValue.TYPE_ARRAY)
                    return false;

                int pos = sc.position();

                try {
                    sc.down();

                    int cntr;

                    // Counts at most size + 1 elements.
                    for (cntr = 0; cntr <= size && sc.next(); cntr++) ;

                    // For size 2 and a three-element array, the loop reaches cntr 3, stops because
                    // 3 <= 2 fails without calling next, and 3 != 2 rejects the array. A
                    // two-element array stops at cntr 2 when next returns false, and it matches.
                    return cntr == size;
                }
                finally {
                    sc.position(pos, false);
                }
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                out.writeInt(size);
            }
        };
    }

    /**
     * Only numeric fields are tested, after conversion to long. Java's % keeps the dividend's
     * sign, so -7 % 3 is -1, and a remainder of 2 does not match -7.
     */
    public static GridMongoFilter mod(final int divisor, final int reminder) {
        return new GridMongoArrayTraverseFilter(GridMongoFilter.MOD) {
            @Override protected boolean applyFieldNotFound(GridMongoExecutionContext ctx) {
                return false;
            }

            @Override protected boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc)
                throws GridException {
                return GridMongoUtil.isNumber(sc.type()) && GridMongoUtil.numberValueAsLong(sc) % divisor == reminder;
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                super.writeTo(out);

                // Divisor is written before the remainder; readFrom relies on this order.
                out.writeInt(divisor);
                out.writeInt(reminder);
            }
        };
    }

    /**
     * Base for document and array equality. It builds one scanner over the filter's own value
     * bytes at construction, and every comparison reuses it.
     */
    private static abstract class AbstractDocumentEqualityFilter extends SingleValueFilter {
        /** Scanner over the filter's own document. */
        protected GridMongoDocumentScanner sc;

        protected AbstractDocumentEqualityFilter(byte type, GridMongoValueAdapter doc) {
            super(doc, type);

            // This field is shadowed by the sc parameter in the methods below; this.sc is always
            // the filter's own value.
            sc = GridMongoUtil.UNCOMPRESSED_META.scanner(doc.valueBytes());
        }

        protected boolean applyToDoc(GridMongoDocumentScanner sc) {
            // The types must match exactly, so a document filter value never equals an array
            // field, and the reverse also holds.
            if (sc.type() != val.type())
                return false;

            int pos = sc.position();

            try {
                // Descends into the scanned value so that both scanners stand at their first field
                // when compareDocuments walks them.
                sc.down();

                return GridMongoUtil.compareDocuments(GridMongoUtil.UNCOMPRESSED_META, this.sc, sc) == 0;
            }
            finally {
                // Rewinds the filter's own scanner to its start so that the next comparison begins
                // fresh; the field scanner goes back to the saved position.
                this.sc.position(0, true);

                sc.position(pos, false);
            }
        }

        /**
         * Compares each element of the array under sc with the filter value through applyToDoc, so
         * an element must have the same type as val. It records the first matching element's
         * offset in the context.
         */
        protected boolean applyToArray(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc) {
            int pos = sc.position();

            try {
                sc.down();

                while (sc.next()) {
                    if (applyToDoc(sc)) {
                        ctx.matchElementOffset(sc.position() - pos);

                        return true;
                    }
                }

                return false;
            }
            finally {
                sc.position(pos, false);
            }
        }
    }

    /**
     * A missing field never matches. A document value against an array field matches any equal
     * element. An array value against an array field matches either the whole array or any element
     * that is itself an equal array. Every other case compares the whole value. For example,
     * filter {a:1} against field [{a:1},{b:2}] matches through the first element.
     */
    public static GridMongoFilter docEqual(GridMongoValueAdapter doc) {
        return new AbstractDocumentEqualityFilter(GridMongoFilter.DOC_EQ, doc) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
                boolean arrElementQry) {
                if (sc == null)
                    return false;

                byte type = sc.type();

                if (!arrElementQry && val.type() == GridMongoValue.TYPE_DOCUMENT && type == GridMongoValue.TYPE_ARRAY)
                    return applyToArray(ctx, sc);

                if (!arrElementQry && val.type() == GridMongoValue.TYPE_ARRAY && type == GridMongoValue.TYPE_ARRAY)
                    return applyToDoc(sc) || applyToArray(ctx, sc);

                return applyToDoc(sc);
            }
        };
    }

    /**
     * Evaluates a script against the whole document; see ScriptFilter.
     */
    public static GridMongoFilter script(String script) {
        return new ScriptFilter(GridMongoFilter.SCRIPT, script);
    }

    /**
     * Ignores arrElementQry. A document field is compared whole, an array field is matched element
     * by element, and missing fields or other types never match.
     */
    public static GridMongoFilter docEqualAllFilter(GridMongoValueAdapter doc) {
        return new AbstractDocumentEqualityFilter(GridMongoFilter.DOC_EQ_ALL, doc) {
            @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
                boolean arrElementQry) {
                if (sc == null)
                    return false;

                byte type = sc.type();

                if (type == GridMongoValue.TYPE_DOCUMENT)
                    return applyToDoc(sc);

                if (type == GridMongoValue.TYPE_ARRAY)
                    return applyToArray(ctx, sc);

                return false;
            }
        };
    }

    /**
     * Takes a BSON regex value holding the pattern and the options; the pattern is compiled once,
     * here.
     */
    public static GridMongoFilter regex(GridMongoValue regex) throws GridException {
        return new Regex(regex);
    }

    /**
     * Takes the pattern and options as separate buffers; readFrom uses this form.
     */
    public static GridMongoFilter regex(GridMongoByteBuffer regex, GridMongoByteBuffer options)
        throws GridException {
        return new Regex(regex, options);
    }

    /**
     * Converts BSON regex option characters to {@link Pattern} flags.
     */
    private static int parseRegexOptions(GridMongoByteBuffer options) throws GridException {
        // Example: options "im" give CASE_INSENSITIVE | UNICODE_CASE | MULTILINE. Empty options
        // give 0, and any other character makes the whole filter fail to build.
        int flags = 0;

        for (int i = 0; i < options.size(); i++) {
            byte option = options.get(i);

            switch (option) {
                case 'i':
                    flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

                    break;
                case 'm':
                    flags |= Pattern.MULTILINE;

                    break;
                case 'x':
                    flags |= Pattern.COMMENTS;

                    break;
                case 's':
                    flags |= Pattern.DOTALL;

                    break;
                default:
                    throw new GridMongoParserException("Invalid regex option: " + option);
            }
        }

        return flags;
    }

    /**
     * Regex filter; the decoded string value is kept in a reusable char buffer
     * that this filter exposes to the matcher as a {@link CharSequence}.
     */
    private static class Regex extends GridMongoArrayTraverseFilter implements CharSequence {
        /**
         * Compiled once per filter and reused for every string field.
         */
        private final Pattern ptrn;

        private final GridMongoByteBuffer regex;

        private final GridMongoByteBuffer options;

        /**
         * The raw bytes of a regex value, compared with regex-typed fields; the first constructor
         * takes them from the value, and the second leaves them null until first needed.
         */
        private GridMongoByteBuffer regexBytes;

        /**
         * Decoding buffer reused across apply calls; strLen says how many of its chars belong to
         * the current value.
         */
        private char[] chars;

        private int strLen;

        private Regex(GridMongoValue val) throws GridException {
            super(REGEX);

            assert val.type() == GridMongoValue.TYPE_REGEXP;

            regexBytes = val.valueBytes();

            // The pattern runs up to the first zero byte; the options follow that terminator.
            int regexpEnd = 0;

            // Pattern and options are zero-terminated strings.
            while (regexBytes.get(regexpEnd) != 0)
                regexpEnd++;

            regex = regexBytes.sub(0, regexpEnd);
            options = regexBytes.sub(regexpEnd + 1, regexBytes.size() - regexpEnd - 2);

            // Pattern.compile throws the unchecked PatternSyntaxException for an invalid pattern,
            // and parseRegexOptions throws for an unknown option.
            ptrn = Pattern.compile(GridMongoUtil.string(regex.toArray()), parseRegexOptions(options));
        }

        private Regex(GridMongoByteBuffer regex, GridMongoByteBuffer options) throws GridException {
            super(REGEX);

            this.regex = regex;
            this.options = options;

            ptrn = Pattern.compile(GridMongoUtil.string(regex.toArray()), parseRegexOptions(options));
        }

        /** {@inheritDoc} */
        @Override protected boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc) throws GridException {
            byte type = sc.type();

            if (type == GridMongoValue.TYPE_STRING || type == GridMongoValue.TYPE_SYMBOL) {
                GridMongoByteBuffer bytes = sc.valueBytes();

                // The buffer starts at no fewer than 256 chars and is replaced by one sized to the
                // byte count whenever a longer value arrives, so a single large string keeps the
                // bigger buffer.
                if (chars == null)
                    chars = new char[Math.max(256, bytes.size())];
                else if (bytes.size() > chars.length)
                    chars = new char[bytes.size()];

                strLen = GridMongoUtil.decode(bytes, chars);

                // The matcher reads the decoded text through this object's length and charAt.
                // find() counts a match anywhere in the string, so the pattern is not anchored.
                return ptrn.matcher(this).find();
            }
            else if (sc.type() == GridMongoValue.TYPE_REGEXP) {
                if (regexBytes == null) {
                    // Rebuilds the regex value layout: for pattern "ab" and options "i", this
                    // gives 5 bytes: a, b, zero, i, zero. The zeros come from array
                    // initialization.
                    byte[] bytes = new byte[regex.size() + options.size() + 2];

                    regex.copyTo(bytes, 0);
                    options.copyTo(bytes, regex.size() + 1);

                    regexBytes = GridMongoByteBuffer.wrap(bytes);
                }

                // Regex-typed fields match only on identical raw bytes, so the same pattern with
                // options in a different order does not match.
                return regexBytes.equals(sc.valueRawBytes());
            }
            else
                return false;
        }

        /** {@inheritDoc} */
        @Override protected boolean applyFieldNotFound(GridMongoExecutionContext ctx) {
            return false;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            // Written as two buffers, so a deserialized filter goes through the two-buffer
            // constructor and builds regexBytes lazily.
            regex.writeTo(out);
            options.writeTo(out);
        }

        /** {@inheritDoc} */
        @Override public int length() {
            return strLen;
        }

        /** {@inheritDoc} */
        @Override public char charAt(int idx) {
            return chars[idx];
        }

        /** {@inheritDoc} */
        @Override public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Equality by val.compareTo; a missing field matches only when the filter value is null.
     */
    private static class Equals extends GridMongoArrayTraverseFilter implements GridMongoSingleValueFilter {
        private final GridMongoValueAdapter val;

        private Equals(final byte type, final GridMongoValueAdapter val) {
            super(type);

            this.val = val;
        }

        /** {@inheritDoc} */
        @Override protected boolean applyFieldNotFound(GridMongoExecutionContext ctx) {
            return val.type() == GridMongoValue.TYPE_NULL;
        }

        /** {@inheritDoc} */
        @Override protected boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc) {
            return val.compareTo(sc) == 0;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            val.writeTo(out);
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter value() {
            return val;
        }
    }

    /**
     * Base for filters that carry one value but do their own handling of missing fields and arrays
     * (ne and document equality); it writes that value after the tag.
     */
    private static abstract class SingleValueFilter extends GridMongoFilter implements GridMongoSingleValueFilter {
        protected final GridMongoValueAdapter val;

        protected SingleValueFilter(GridMongoValueAdapter val, byte type) {
            super(type);

            this.val = val;
        }

        /** {@inheritDoc} */
        @Override public GridMongoValueAdapter value() {
            return val;
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            val.writeTo(out);
        }
    }

    /**
     * Runs a script filter through the scripting service of the context's mongo context.
     */
    private static class ScriptFilter extends GridMongoFilter {
        private final String script;

        private ScriptFilter(byte type, String script) {
            super(type);

            this.script = script;
        }

        /** {@inheritDoc} */
        @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc, boolean arrElementQry)
            throws GridException {
            // Uncompresses the whole document that holds the scanned field and wraps its bytes as
            // a lazily parsed BSON object for the script.
            GridMongoByteBuffer doc = ctx.uncompress(sc.document());

            BSONObject bson = new LazyBSONObject(doc.toArray(), 0, new LazyBSONCallback());

            return ctx.mongoContext().scripting().evalFilter(script, bson);
        }

        /** {@inheritDoc} */
        @Override public void writeTo(DataOutput out) throws IOException {
            super.writeTo(out);

            U.writeString(out, script);
        }
    }

    /**
     * Reads the tag byte and rebuilds the filter through the same factory that created it,
     * recursing for nested filters. GridException thrown while building, such as for bad regex
     * options, is rethrown as IOException.
     */
    public static GridMongoFilter readFrom(DataInput in) throws IOException {
        byte type = in.readByte();

        try {
            switch (type) {
                case GridMongoFilter.AND:
                    return new GridMongoAndFilter(GridMongoFilter.AND, in);
                case GridMongoFilter.OR:
                    return new GridMongoOrFilter(GridMongoFilter.OR, in);
                case GridMongoFilter.NOR:
                    return new GridMongoNorFilter(in);
                case GridMongoFilter.IN:
                    return new GridMongoOrFilter(GridMongoFilter.IN, in);
                case GridMongoFilter.ALL:
                    return new GridMongoAndFilter(GridMongoFilter.ALL, in);
                case GridMongoFilter.NOT:
                    // NOT and ELEM_MATCH are followed directly by their inner filter, which this
                    // call reads recursively.
                    return not(readFrom(in));
                case GridMongoFilter.TREE:
                    return GridMongoTreeFilter.readFrom(in);
                case GridMongoFilter.EQ:
                    return eq(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.NE:
                    return ne(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.EXISTS:
                    return exists(in.readBoolean());
                case GridMongoFilter.TYPE:
                    return type(in.readByte());
                case GridMongoFilter.GT:
                    return gt(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.GTE:
                    return gte(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.LT:
                    return lt(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.LTE:
                    return lte(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.MOD:
                    // Java evaluates arguments left to right, so the divisor is read before the
                    // remainder, matching writeTo; the two regex buffers below rely on the same
                    // rule.
                    return mod(in.readInt(), in.readInt());
                case GridMongoFilter.ELEM_MATCH:
                    return elemMatch(readFrom(in));
                case GridMongoFilter.SIZE:
                    return size(in.readInt());
                case GridMongoFilter.DOC_EQ:
                    return docEqual(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.TRUE:
                    return ALWAYS_TRUE;
                case GridMongoFilter.FALSE:
                    return ALWAYS_FALSE;
                case GridMongoFilter.DOC_EQ_ALL:
                    return docEqualAllFilter(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.EQ_ALL:
                    return eqAll(GridMongoValueAdapter.readFrom(in));
                case GridMongoFilter.REGEX:
                    return regex(GridMongoByteBuffer.readFrom(in), GridMongoByteBuffer.readFrom(in));
                case GridMongoFilter.SCRIPT:
                    return script(U.readString(in));
                case GridMongoFilter.COMPOSITE_GTE:
                    // The tag is passed along because it has already been consumed from the
                    // stream.
                    return CompositeGtLtFilter.readFrom(type, in);
                case GridMongoFilter.COMPOSITE_LT:
                    return CompositeGtLtFilter.readFrom(type, in);
                default:
                    // An unknown tag stops deserialization; nothing after it in the stream is
                    // read.
                    throw new IOException("Invalid filter type: " + type);
            }
        }
        catch (GridException e) {
            throw new IOException(e);
        }
    }
}
