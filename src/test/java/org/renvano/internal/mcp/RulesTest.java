/*
 * Checks the rules behind the tools without any cluster: which queries validation accepts, how
 * processLimit adds or keeps a LIMIT, how qualified names are split and upper-cased, and how a
 * token bucket refills over time.
 */
package org.renvano.internal.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.renvano.internal.mcp.ratelimit.TokenBucket;
import org.renvano.internal.mcp.utils.ValidationUtils;

/**
 * The rules the tools rest on, without a cluster.
 */
class RulesTest {

    @Test
    void validateQuery() {
        assertEquals("Query cannot be empty", ValidationUtils.validateQuery(null).getError());
        assertEquals("Query cannot be empty", ValidationUtils.validateQuery("  ").getError());
        assertFalse(ValidationUtils.validateQuery("UPDATE PERSON SET AGE = 1").isValid());
        // A leading block comment does not hide the statement keyword, so INSERT is still
        // rejected.
        assertFalse(ValidationUtils.validateQuery("/* c */ INSERT INTO PERSON VALUES (9, 'x', 1)").isValid());
        // Leading space and lower-case WITH are accepted, as is EXPLAIN in the next case.
        assertTrue(ValidationUtils.validateQuery(" with a AS (SELECT 1) SELECT * FROM a").isValid());
        assertTrue(ValidationUtils.validateQuery("explain plan for select 1").isValid());
    }

    @Test
    void processLimit() {
        assertEquals("SELECT * FROM PERSON\nLIMIT 1000", ValidationUtils.processLimit(" SELECT * FROM PERSON "));
        // An existing OFFSET goes after the added LIMIT 1000.
        assertEquals("SELECT * FROM PERSON\nLIMIT 1000 OFFSET 5", ValidationUtils.processLimit("SELECT * FROM PERSON OFFSET 5"));
        // The newline keeps a trailing line comment from swallowing the added LIMIT.
        assertEquals("SELECT * FROM PERSON -- all\nLIMIT 1000", ValidationUtils.processLimit("SELECT * FROM PERSON -- all"));
        // A trailing semicolon is dropped before the LIMIT is added.
        assertEquals("SELECT * FROM PERSON\nLIMIT 1000", ValidationUtils.processLimit("SELECT * FROM PERSON;"));
        // A LIMIT of 10 is kept as written, with its case, semicolon and OFFSET.
        assertEquals("SELECT * FROM PERSON LIMIT 10;", ValidationUtils.processLimit("SELECT * FROM PERSON LIMIT 10;"));
        assertEquals("SELECT * FROM PERSON limit 10 offset 2", ValidationUtils.processLimit("SELECT * FROM PERSON limit 10 offset 2"));
        // Only limits above 1000 are refused.
        assertThrows(IllegalArgumentException.class, () -> ValidationUtils.processLimit("SELECT * FROM PERSON LIMIT 1001"));
    }

    @Test
    void parseQualifiedName() {
        assertArrayEquals(new String[]{"PUBLIC", "CITY"}, ValidationUtils.parseQualifiedName(" public.city "));
        assertArrayEquals(new String[]{null, "CITY"}, ValidationUtils.parseQualifiedName("city"));
        // A trailing dot is not split: the whole text is the name and the schema is null.
        assertArrayEquals(new String[]{null, "CITY."}, ValidationUtils.parseQualifiedName("CITY."));
    }

    @Test
    void tokenBucketRefills() throws InterruptedException {
        // Two tokens are taken at once and the third call fails.
        TokenBucket bucket = new TokenBucket(2, 200);
        assertTrue(bucket.tryConsume());
        assertTrue(bucket.tryConsume());
        assertFalse(bucket.tryConsume());
        assertTrue(bucket.getTimeUntilNextToken() > 0);
        Thread.sleep(150);
        // After a 150 ms sleep the test expects a token to be back.
        assertTrue(bucket.tryConsume());
    }
}
