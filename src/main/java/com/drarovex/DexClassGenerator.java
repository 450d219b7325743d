/*
 * Builds Dalvik classes at run time for names the class loader cannot find, so that native methods
 * can be declared on them. A caller registers a class with its superclass and interfaces in the
 * shared classInfoMap. emitDexForClass then starts a fresh DexMaker holding the class and
 * constructors that mirror the superclass, registerNativeMethod adds methods to it, and loadClass
 * writes the dex to a jar and loads it. The single static dexMaker holds only the class most
 * recently emitted, so these steps must run in this order for one class at a time.
 */
package com.drarovex;

import com.android.dx.Code;
import com.android.dx.DexMaker;
import com.android.dx.Local;
import com.android.dx.MethodId;
import com.android.dx.TypeId;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DexClassGenerator {

    /**
     * Builder for the class in progress. It is null until the first emitDexForClass, and each
     * later call replaces it, discarding what was declared before.
     */
    private static DexMaker dexMaker = null;
    /**
     * Maps registered names to pending descriptions. Entries are never removed, so a name
     * registered once is always handled as a generated class.
     */
    private static Map<String, ClassInfo> classInfoMap = new HashMap<String, ClassInfo>();
    private static final String JAVA_OBJECT_CLASS_NAME="java.lang.Object";

    public static void registerClass(String className, String superClass) {
        try {
            // A class that already loads is left alone and nothing is recorded, so the other
            // methods fall back to Class.forName for it.
            Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A second registration of the same name keeps the first superclass and interfaces.
            if(classInfoMap.containsKey(className)) {
                return;
            } else {
                ClassInfo clsInfo = new ClassInfo();
                classInfoMap.put(className, clsInfo);
                clsInfo.baseClassName = className;
                clsInfo.baseType = TypeId.get(toDeclaredClassName(className));

                try {
                    Class superCls = Class.forName(superClass);
 
                    // Example: registerClass("a.B", "java.lang.Runnable") yields a.B extending
                    // Object and implementing Runnable.
                    if(superCls.isInterface()) {  //superClass should be java.lang.Object
                        clsInfo.superType = TypeId.get(toDeclaredClassName(JAVA_OBJECT_CLASS_NAME));
                        clsInfo.superClassName = JAVA_OBJECT_CLASS_NAME;
                        registerInterface(className, superClass);
                    } else {
                        clsInfo.superClassName = superClass;
                        clsInfo.superType = TypeId.get(toDeclaredClassName(superClass));
                    }
                } catch (ClassNotFoundException e) {
                    // An unknown superclass also falls back to Object, and no error is reported.
                    clsInfo.superType = TypeId.get(toDeclaredClassName(JAVA_OBJECT_CLASS_NAME));
                    clsInfo.superClassName = JAVA_OBJECT_CLASS_NAME;
                }
            }
        }
    }

    public static void registerInterface(String className, String interfaceName) {
        // Interfaces for unregistered names are dropped silently, and interfaces added after
        // emitDexForClass are not in the emitted declaration.
        if(classInfoMap.containsKey(className)) {
            ClassInfo clsInfo = classInfoMap.get(className);
            clsInfo.interfaces.add(TypeId.get(toDeclaredClassName(interfaceName)));
        }
    }

    public static void emitDexForClass(String className) {
        if(classInfoMap.containsKey(className)) {
            // Each call starts a fresh builder, so anything declared for a previously emitted
            // class is lost unless that class was already loaded.
            dexMaker = new DexMaker();
            ClassInfo clsInfo = classInfoMap.get(className);

            TypeId[] itfs = new TypeId[clsInfo.interfaces.size()];
            for (int idx=0; idx<itfs.length; idx++) {
               itfs[idx] = clsInfo.interfaces.get(idx);
            }

            generateConstructor(className,clsInfo.superClassName);
            // The second argument is the source file name recorded in the dex, for example
            // "a.B.generated".
            dexMaker.declare(clsInfo.baseType,className + ".generated",Modifier.PUBLIC,clsInfo.superType,itfs);
        }
    }

    /**
     * Adds a public native method, with no code body, to the class under construction.
     * emitDexForClass must have run first so that dexMaker exists. Example:
     * "(I[Ljava/lang/String;)V" splits into the parameters "(I[Ljava/lang/String;)" and the return
     * type "V".
     */
    public static void registerNativeMethod(String className, String methodName, String methodSignature, boolean isStatic) {
        if(classInfoMap.containsKey(className)) {
            try{
                //parse parameters from method signature
                TypeId declaringType = TypeId.get(toDeclaredClassName(className));
                int firstParamStart = methodSignature.indexOf('(');
                int firstParamEnd = methodSignature.indexOf(')');
                String methodParams = methodSignature.substring(firstParamStart, firstParamEnd+1);

                TypeId[] methodParamsType = parseParamsType(methodParams);
                String methodReturnTypeStr = methodSignature.substring(firstParamEnd+1);
                TypeId methodReturnType = parseMethodReturnType(methodReturnTypeStr);

                MethodId nativeMethodId = declaringType.getMethod(methodReturnType,methodName,methodParamsType);

                // Both kinds are PUBLIC and NATIVE; only static methods also get STATIC, and any
                // call needs a JNI implementation.
                if (isStatic) {
                    dexMaker.declare(nativeMethodId, Modifier.PUBLIC | Modifier.STATIC | Modifier.NATIVE);
                } else {
                    dexMaker.declare(nativeMethodId, Modifier.PUBLIC | Modifier.NATIVE);
                }

            } catch (Exception ex){
                // A parse or declare failure is only printed, so the method is silently missing
                // from the class.
                ex.printStackTrace();
            }
        }
    }

    /**
     * For unregistered names this returns Class.forName, or null if the class is not found. For
     * registered names it writes dexMaker's current dex as classes.dex into
     * <dexcache>/<className>.jar and loads it through a new DexClassLoader. It returns null on an
     * I/O or lookup failure, but the IllegalArgumentException from constructJarFile propagates.
     */
    public static Class loadClass(String className) {
        Class tmpCls = null;
        if(!classInfoMap.containsKey(className)) {
            try {
                tmpCls = Class.forName(className);
            } catch (ClassNotFoundException e){
            }
        } else {
            try {
                File jarFile = constructJarFile(className);
                // A jar left by an earlier generation is replaced, never loaded.
                jarFile.delete();
                jarFile.createNewFile();
                try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
                    jar.putNextEntry(new JarEntry("classes.dex"));
                    jar.write(dexMaker.generate());
                }

                // The jar's own directory serves as the optimized-dex directory. This class's
                // loader is the parent, so the generated class can resolve its superclass and
                // interfaces.
                ClassLoader loader = new DexClassLoader(jarFile.getPath(), jarFile.getParent(), null, DexClassGenerator.class.getClassLoader());
                tmpCls = loader.loadClass(className); 
                ClassInfo clsInfo = classInfoMap.get(className);
                // Cached so that getClassInfo can return it later without building the class
                // again.
                clsInfo.clazz = tmpCls;
            }catch (IOException e) {
                e.printStackTrace();
                tmpCls = null;
            }catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                tmpCls = null;
            }
        }
        return tmpCls;
    }

    /**
     * For registered names this returns the class cached by loadClass, which stays null until
     * loadClass succeeds. Other names go through Class.forName and give null if the class is
     * absent.
     */
    public static Class getClassInfo(String className) {
        Class tmpCls = null;

        if(!classInfoMap.containsKey(className)) {
            try {
                tmpCls = Class.forName(className);
            } catch (ClassNotFoundException e){
            }
        } else {
            ClassInfo clsInfo = classInfoMap.get(className);
            tmpCls = clsInfo.clazz;
        }

        return tmpCls;
    }

    /**
     * Each generated constructor passes its arguments straight to the superclass constructor with
     * the same parameter types. For example, super(int, String) produces a public (int, String)
     * constructor that calls it. If superClsName cannot be found, no constructor is declared.
     */
    private static void generateConstructor(String clsName, String superClsName) {
        try {
            Class superClazz = Class.forName(superClsName);

            TypeId selfType = TypeId.get(toDeclaredClassName(clsName));
            TypeId superType = TypeId.get(toDeclaredClassName(superClsName));
          
            // Only non-private constructors of the superclass are mirrored
            Constructor[] classCntrList = superClazz.getDeclaredConstructors();
            for( Constructor cntr : classCntrList) {
                if ((Modifier.PRIVATE & cntr.getModifiers()) == 0) {
                    TypeId[] cntrArgsType = getConstructorParamsTypes(cntr.getParameterTypes());
                    MethodId cntrMethodId = selfType.getConstructor(cntrArgsType);
                    Code code = dexMaker.declare(cntrMethodId, Modifier.PUBLIC);
                    Local c = code.getThis(selfType);
                    Local[] dArgs = new Local[cntrArgsType.length];
                    for(int i=0; i<dArgs.length; i++) {
                        dArgs[i] = code.getParameter(i,cntrArgsType[i]);
                    } 
                    MethodId superClsCntId = superType.getConstructor(cntrArgsType);
                    // The null result slot and the direct invoke on the uninitialized this form
                    // the required super constructor call.
                    code.invokeDirect(superClsCntId, null, c, dArgs);
                
                    code.returnVoid();
                }
            }
           
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static TypeId[] getConstructorParamsTypes(Class[] clsArr) {

        TypeId[] retList = new TypeId[clsArr.length];

        for (int i = 0; i<clsArr.length; i++) {
            retList[i] = TypeId.get(clsArr[i]);
        }
        
        return retList;
    }

    /**
     * Scans a descriptor list such as "(I[Ljava/lang/String;)" one character at a time, skipping
     * '(', ')' and unknown letters. Each '[' adds a dimension to the next element type and is
     * reset after it, so this example yields int and then String[].
     */
    private static TypeId[] parseParamsType(String paramSignature) {
        ArrayList<TypeId> paramsList = new ArrayList<TypeId>();

        int arrayDim=0;
        for(int i = 0; i < paramSignature.length(); i++) {
            if( '[' == paramSignature.charAt(i) ) {
                arrayDim++;
            } else if ( 'V' == paramSignature.charAt(i) ) {   //type void
                addParamType(paramsList,TypeId.VOID,arrayDim);
                arrayDim = 0;
            } else if ( 'I' == paramSignature.charAt(i) ) {  //type int
                addParamType(paramsList,TypeId.INT,arrayDim);
                arrayDim = 0;
            } else if ( 'Z' == paramSignature.charAt(i) ) {  //type boolean
                addParamType(paramsList,TypeId.BOOLEAN,arrayDim);
                arrayDim = 0;
            } else if ( 'B' == paramSignature.charAt(i) ) {  //type byte
                addParamType(paramsList,TypeId.BYTE,arrayDim);
                arrayDim = 0;
            } else if ( 'S' == paramSignature.charAt(i) ) {  //type short
                addParamType(paramsList,TypeId.SHORT,arrayDim);
                arrayDim = 0;
            } else if ( 'J' == paramSignature.charAt(i) ) {  //type long
                addParamType(paramsList,TypeId.LONG,arrayDim);
                arrayDim = 0;
            } else if ( 'F' == paramSignature.charAt(i) ) {  //type float
                addParamType(paramsList,TypeId.FLOAT,arrayDim);
                arrayDim = 0;
            } else if ( 'D' == paramSignature.charAt(i) ) {  //type double
                addParamType(paramsList,TypeId.DOUBLE,arrayDim);
                arrayDim = 0;
            } else if ( 'C' == paramSignature.charAt(i) ) {  //type char
                addParamType(paramsList,TypeId.CHAR,arrayDim);
                arrayDim = 0;
            } else if ( 'L' == paramSignature.charAt(i) ) {  //type Object
                // The class name runs up to the next ';', and i jumps there so the letters inside
                // are not read as primitive codes; "Ljava/lang/String;" is kept whole.
                int startIdx = i;
                for (int endIdx = i + 1; endIdx < paramSignature.length(); endIdx++) {
                     if( ';' == paramSignature.charAt(endIdx) ) {
                        String objType = paramSignature.substring(startIdx,endIdx + 1);
                        TypeId objTypeId = TypeId.get(objType);
                        addParamType(paramsList,objTypeId,arrayDim);
                        i = endIdx;
                        arrayDim = 0;
                        break;
                     }   
                }
            }
        }

        TypeId[] retList = new TypeId[paramsList.size()];
        for(int i=0; i<retList.length; i++) {
            retList[i] = paramsList.get(i);
        }
 
        return retList;
    }

    private static void addParamType(ArrayList<TypeId> paramList, TypeId paramType, int arrayDim) {
        paramList.add(toArrayType(paramType, arrayDim));
    }

    /**
     * Prefixes one '[' per dimension to the descriptor, so INT with 2 gives "[[I"; a dimension of
     * 0 returns an equal type.
     */
    private static TypeId toArrayType(TypeId type, int arrayDim) {
        return TypeId.get("[".repeat(arrayDim) + type.getName());
    }

    /**
     * Counts leading '[' characters, then stops at the first type code. An object type takes the
     * rest of the string, and an empty or unrecognized string returns null.
     */
    private static TypeId parseMethodReturnType(String returnSignature) {
        TypeId retVal = null;
        int arrayDim=0;

        for(int i = 0; i < returnSignature.length(); i++) {
            if ( '[' == returnSignature.charAt(i) ) {
                arrayDim++;
            } else if ( 'V' == returnSignature.charAt(i) ) {   //type void
                retVal = TypeId.VOID;
                break;
            } else if ( 'I' == returnSignature.charAt(i) ) {  //type int
                retVal = TypeId.INT;
                break;
            } else if ( 'Z' == returnSignature.charAt(i) ) {  //type boolean
                retVal = TypeId.BOOLEAN;
                break;
            } else if ( 'B' == returnSignature.charAt(i) ) {  //type byte
                retVal = TypeId.BYTE;
                break;
            } else if ( 'S' == returnSignature.charAt(i) ) {  //type short
                retVal = TypeId.SHORT;
                break;
            } else if ( 'J' == returnSignature.charAt(i) ) {  //type long
                retVal = TypeId.LONG;
                break;
            } else if ( 'F' == returnSignature.charAt(i) ) {  //type float
                retVal = TypeId.FLOAT;
                break;
            } else if ( 'D' == returnSignature.charAt(i) ) {  //type double
                retVal = TypeId.DOUBLE;
                break;
            } else if ( 'C' == returnSignature.charAt(i) ) {  //type char
                retVal = TypeId.CHAR;
                break;
            } else if ( 'L' == returnSignature.charAt(i) ) {  //type Object
                String objType = returnSignature.substring(i);
                retVal = TypeId.get(objType);
                break;
            }
        }

        return  (retVal != null) ? toArrayType(retVal, arrayDim) : retVal;
    }

    private static TypeId<?>[] classArrayToTypeArray(Class<?>[] input) {
        TypeId[] result = new TypeId[input.length];
        for (int i = 0; i < input.length; i++) {
            result[i] = TypeId.get(input[i]);
        }
        return result;
    }

    /**
     * Builds <dexmaker.dexcache>/<className>.jar, for example a.B.jar in that directory.
     */
    private static File constructJarFile(String className) {
        String property = System.getProperty("dexmaker.dexcache");
        File dexCache = null;
        if (property != null) {
            dexCache = new File(property);
        } else {
            // AppDataDirGuesser is not public in com.android.dx: without the property there is no default.
            throw new IllegalArgumentException(
                            "dexcache == null (and no default could be found; consider setting the 'dexmaker.dexcache' system"
                            + " property)");
        }
        return new File(dexCache, className + ".jar");
    }

    /**
     * Turns a dotted name into a type descriptor, so "a.b.C" becomes "La/b/C;". The dot is escaped
     * because replaceAll takes a regex.
     */
    private static String toDeclaredClassName(String className){
        return "L" + className.replaceAll("\\.","/") + ";" ; 
    }

}
