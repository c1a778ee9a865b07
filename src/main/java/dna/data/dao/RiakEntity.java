package dna.data.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an entity's Riak bucket and the properties that Riak sets on it: allowSiblings keeps
 * conflicting writes as siblings, lastWriteWins lets the latest write replace the value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RiakEntity {

    String bucketName();

    boolean lastWriteWins() default false;

    boolean allowSiblings() default false;
}
