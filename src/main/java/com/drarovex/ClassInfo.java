/*
 * Per generated class: its base and super class names with their dex types, the interfaces to add,
 * and the loaded Class.
 */
package com.drarovex;

import com.android.dx.TypeId;

import java.util.ArrayList;

/** What DexClassGenerator keeps for a class it generates. */
class ClassInfo {
    String baseClassName;
    TypeId baseType;
    String superClassName;
    TypeId superType;
    ArrayList<TypeId> interfaces = new ArrayList<TypeId>();
    Class clazz;
}
