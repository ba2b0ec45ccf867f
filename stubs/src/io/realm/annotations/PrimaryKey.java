/*
 * Stand-in for Realm's PrimaryKey annotation, written from this app's calls (CarDataRO, CarTagRO):
 * marks the field whose value keys an object in the in-memory store of the io.realm stand-in.
 * Kept at run time so the store can find the field by reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
