/*
 * Converts between nested String-keyed maps and objects by reflection, with PESDKFile as the
 * top-level type, and turns resource names into URIs. FileMapper caches one ObjectReader per
 * class. Building a reader scans that class's public accessors and fields into setter, getter and
 * raw-getter tables, and records default values from a fresh instance. Reading sets each map entry
 * through the setter table and recurses through readObject for nested values, arrays and enums.
 * Writing walks the getter table, recurses through the reader of each value's runtime class, and
 * leaves out values equal to their defaults.
 */
package ly.img.android.serializer._3.type

import android.net.Uri
import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.utils.Trace
import ly.img.android.serializer._3._0._0.PESDKFile

object FileMapper {
  private val mapper = ObjectMapper()
  /**
   * Reader cache keyed by class. A reader's constructor runs the reflection scan, so each class is
   * scanned once, on its first request, and that reader is reused afterwards.
   */
  private val reader = mutableMapOf<Class<*>, ObjectReader<*>>()


  /**
   * The cast holds because getOrPut stores every entry under the class it was built for.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getReader(clazz: Class<T>): ObjectReader<T> {
    return reader.getOrPut(clazz) { mapper.reader(clazz) } as ObjectReader<T>
  }

  fun readFrom(map: Map<String, Any?>): PESDKFile {
    return getReader(PESDKFile::class.java).readObjectMap(map)
  }

  fun writeFrom(obj: PESDKFile): Map<String, Any?> {
    // The cast expects writeObject to reach its final branch, where the getter table is turned
    // into a String-keyed map.
    return getReader(PESDKFile::class.java).writeObject(obj) as Map<String, Any?>
  }

  /**
   * Values without a scheme separator are treated as Android resource names. They are looked up as
   * drawable, then raw, then with no default type, which lets a name such as raw/intro carry its
   * own type. The first nonzero identifier is turned into a URI by Decoder. If none is found, or
   * the value contains "://", it is parsed as a URI string.
   */
  fun parseUri(value: String): Uri {
    return if (!value.contains("://")) {
      val context = IMGLY.getAppContext()
      var res =
        context.resources.getIdentifier(value, "drawable", context.packageName)
      if (res == 0) {
        res = context.resources
                  .getIdentifier(value, "raw", context.packageName)
      }
      if (res == 0) {
        res = context.resources
                  .getIdentifier(value, null, context.packageName)
      }
      if (res != 0) {
        Decoder.resourceToUri(context.resources, res)

      } else {
      Uri.parse(value)
      }
    } else {
      Uri.parse(value)
    }
  }

  class ObjectMapper {
    fun <T> reader(c: Class<T>): ObjectReader<T> {
      return ObjectReader(c)
    }
  }

  /**
   * One reader serves one class. Its converters call getReader for nested and element types, so
   * conversions recurse across the readers of different classes.
   */
  class ObjectReader<T>(private val targetClass: Class<T>) {

    /**
     * Context text that each setter updates before it converts, so exceptions and logs from
     * convertNumberTo and readObject can name the property being read. It keeps the last value
     * set.
     */
    private var currentParseValueForErrors = "Unknown"
    /**
     * Builds the tables from public methods first, then public fields, then defaults. The order
     * matters: fields already covered by accessors are skipped, and defaults are read through
     * valueRawGetMap.
     */
    fun init() {
      targetClass.methods.forEach {
        var valueName = it.name

        // hasParser and hasWriter make readObject and writeObject route through readRaw and
        // writeRaw instead of the property tables.
        if (it.name == "parseRaw") hasParser = true
        if (it.name == "writeRaw") hasWriter = true

        val isSetter = valueName.startsWith("set")
        val isGetter = valueName.startsWith("get")
        if (isSetter || isGetter) {
          // Strips the three-letter prefix and lowercases the first letter. For example,
          // setFrameColor and getFrameColor both become frameColor, so a getter and setter pair
          // share one key.
          valueName = valueName.substring(3).replaceFirstChar { it.lowercase(Locale.ROOT) }
        }
        when {
          (isSetter || valueName == "parseRaw") && it.parameterTypes.size == 1 -> {
            val clazz = it.parameterTypes[0]


            // Primitives and their wrappers are matched by lowercase simple name:
            // java.lang.Integer gives integer and java.lang.Long gives long, while
            // java.lang.Character gives character, which is not in the list.
            if (clazz.isPrimitive || clazz.simpleName.lowercase(Locale.ROOT) in PRIMITIVE_NAMES) {
              // Null values are ignored, so the target keeps its current value.
              valueSetMap[valueName] = { target, any ->
                currentParseValueForErrors = "Primitive value $valueName in $targetClass"
                if (any != null) {
                  val numberRange = it.getAnnotation(NumberRange::class.java)

                  if(numberRange != null) {
                    // A setter with NumberRange is called outside the try, so a conversion failure
                    // here propagates to the caller. The branch below only prints the failure and
                    // skips the property.
                    it.invoke(target, convertNumberTo(any, clazz, numberRange.from, numberRange.to))
                  } else {
                    try {
                      it.invoke(target, convertNumberTo(any, clazz))
                    } catch (e: Exception) {
                      e.printStackTrace()
                    }
                  }
                }
              }
            } else {
              /* Is object */
              if (String::class.java.isAssignableFrom(clazz)) {
                // String setters receive the string template of the value, so a number 5 arrives
                // as "5".
                valueSetMap[valueName] = { target, any ->
                  currentParseValueForErrors = "String value $valueName in $targetClass"
                  it.invoke(target, "$any")
                }
              } else {
                // Other types go through readObject. A result whose runtime class does not fit the
                // parameter is logged and not set, so the property keeps its value.
                valueSetMap[valueName] = { target, any ->
                  currentParseValueForErrors = "Value $valueName in $targetClass of type $clazz"
                  val value = readObject(any, clazz)

                  if (value == null || clazz.isAssignableFrom(value.javaClass)) {
                    it.invoke(target, value)
                  } else {
                    Log.e(
                        "ImglyConfigLoader",
                        "Converted value has type ${value.javaClass.name} but require incopatible type $clazz",
                      )

                  }
                }
              }
            }

          }

          (isGetter || valueName == "writeRaw") && it.parameterTypes.isEmpty() -> {
            val returnType = it.returnType
            // With WriteAsString, the written form is the toString of the getter's result.
            val toString = it.getAnnotation(WriteAsString::class.java) != null


            // A raw getter is kept for every getter, including getClass and any that the pruning
            // below removes. Both init's default scan and writeObject's default comparison read
            // through this table.
            valueRawGetMap[valueName] = { target -> it.invoke(target) }

            if (toString) {
              valueGetMap[valueName] = { target ->
                it.invoke(target).toString()
              }
            } else {
              if (!returnType.isPrimitive) {
                if (String::class.java.isAssignableFrom(returnType)) { // the return is of type String
                  valueGetMap[valueName] = { target -> it.invoke(target) }
                } else {
                  // Non-string results are written by the reader of their runtime class, not the
                  // declared return type, so properties of subclasses are kept. Null stays null.
                  valueGetMap[valueName] = { target -> it.invoke(target)?.let { value -> getReader(value.javaClass).writeObject(value) } }
                }
              } else {
                valueGetMap[valueName] = { target -> it.invoke(target) }
              }
            }
          }
        }
      }

      // Keeps only names that have both a reading and a writing converter. For example, getClass
      // yields class, which has no setter and is dropped here, as is any read-only or write-only
      // property.
      valueGetMap.filterKeys { !valueSetMap.containsKey(it) }
          .plus(valueSetMap.filterKeys { !valueGetMap.containsKey(it) })
          .keys.forEach {
            valueGetMap.remove(it)
            valueSetMap.remove(it)
          }


      // Public fields fill in what accessors did not cover. Static and final fields are skipped,
      // as are names already bound to a remaining getter or setter.
      targetClass.fields.forEach {
        if (Modifier.isStatic(it.modifiers)) return@forEach
        if (Modifier.isFinal(it.modifiers)) return@forEach

        val fieldName = it.name
        if (valueSetMap.contains(fieldName)) return@forEach
        if (valueGetMap.contains(fieldName)) return@forEach

        valueRawGetMap[fieldName] = { target -> it.get(target) }

        val toString = it.getAnnotation(WriteAsString::class.java) != null
        val clazz = it.type
        // With WriteAsString the getter is registered here, and the type branches below only add a
        // setter.
        if (toString) {
          valueGetMap[fieldName] = { target ->
            it.get(target).toString()
          }
        }

        if (!clazz.isPrimitive) {
          if (String::class.java.isAssignableFrom(clazz)) { // the field is of type String
            valueSetMap[fieldName] = { target, any ->
              currentParseValueForErrors = "String value $fieldName in $targetClass"
              it.set(target, "$any")
            }
            if (!toString) {
              valueGetMap[fieldName] = { target ->
                it.get(target)
              }
            }
          } else {
            valueSetMap[fieldName] = { target, any ->
              currentParseValueForErrors = "Value $fieldName in $targetClass of type $clazz"
              it.set(target, readObject(any, clazz))
            }
            if (!toString) {
              valueGetMap[fieldName] = { target -> it.get(target)?.let { value -> getReader(value.javaClass).writeObject(value) } }
            }
          }
        } else {
          // Primitive fields get the same null-skipping conversion as primitive setters, but
          // without a try, so conversion errors reach the caller.
          valueSetMap[fieldName] = { target, any ->
            currentParseValueForErrors = "Primitive field value $fieldName in $targetClass"
            if(any != null) {
              val numberRange = it.getAnnotation(NumberRange::class.java)
              if (numberRange != null) {
                it.set(target, convertNumberTo(any, clazz, numberRange.from, numberRange.to))
              } else {
                it.set(target, convertNumberTo(any, clazz))
              }
            }
          }
          if (!toString) {
            valueGetMap[fieldName] = { target -> it.get(target) }
          }

        }
      }

      // Defaults need a no-argument constructor, so abstract classes record none.
      if (!Modifier.isAbstract(targetClass.modifiers)) {
        valueRawGetMap.forEach { (key, method) ->
          var fieldName = key
          if (fieldName.startsWith("get")) {
            fieldName = fieldName.substring(3).replaceFirstChar { it.lowercase(Locale.ROOT) }
          }
          // Annotations are gathered from every method and field whose stripped name matches, so a
          // Required marker counts whether it sits on a getter, a setter or a field.
          val annotations = mutableListOf<Annotation>()
          targetClass.methods.forEach {
            var methodName = it.name
            if (methodName.startsWith("get") || methodName.startsWith("set")) {
              // substringBefore drops any suffix after $, so a synthetic method such as
              // getColor$annotations, where Kotlin keeps property annotations, maps to color.
              methodName = methodName
                  .substring(3)
                  .substringBefore("$")
                  .replaceFirstChar { it.lowercase(Locale.ROOT) }
            }

            if (fieldName == methodName) {
              annotations.addAll(it.annotations)
            }
          }


          targetClass.fields.firstOrNull { it.name == fieldName }?.let {
            annotations.addAll(it.annotations)
          }
          // Required properties get no default, so writeObject always writes them.
          val field = annotations.firstOrNull { it is Required }
          if (field == null) {
            // A fresh instance is built for each property, so every default is read from an
            // unmodified object.
            val emptyInstance = try {
              targetClass.newInstance()
            } catch (e: Exception) {
              e.printStackTrace()
              // This return is non-local from the inline forEach. It leaves init altogether, so no
              // later property gets a default.
              return
            }

            try {
              valueDefaultMap[fieldName] = method(emptyInstance)
            } catch (e: InvocationTargetException) {
              // A lateinit property that is still unset throws
              // UninitializedPropertyAccessException. That case stays silent and the property gets
              // no default.
              if (e.targetException.javaClass != UninitializedPropertyAccessException::class.java) {
                e.printStackTrace()
              }
            }
          }
        }
      }
    }

    /**
     * Converts a parsed value to the primitive or wrapper named by clazz. A boolean target is a
     * plain cast, and null or the text null gives null. A Number is narrowed by its Kotlin
     * conversion: 2.7 to int gives 2, and 65 to char gives A. A Boolean, or any other value
     * including a numeric string like "5", throws.
     */
    private fun convertNumberTo(
      any: Any?,
      clazz: Class<*>,
      from: Double = -Double.MAX_VALUE,
      to: Double = Double.MAX_VALUE,
    ): Any? {
      val clazzName = clazz.simpleName.lowercase(Locale.ROOT)

      if (clazzName == "boolean") {
        return any as Boolean
      }

      return if (any == null || any.toString() == "null") {
        null
      } else when (any) {
        is Number -> {
          return when (clazzName) {
            "double" -> any.toDouble()
            "int" -> any.toInt()
            "byte" -> any.toByte()
            "char" -> any.toInt().toChar()
            "long" -> any.toLong()
            "float" -> any.toFloat()
            "short" -> any.toShort()
            "integer" -> any.toInt()
            else -> throw IllegalArgumentException("$currentParseValueForErrors has a not supported Type $clazzName")
          }
        }

        is Boolean -> throw IllegalArgumentException("Boolean given, but Number required")
        else -> throw IllegalArgumentException("$currentParseValueForErrors is not a NumberType it's $any")
      }
    }

    private fun readObjectArray(any: Any?, clazz: Class<*>): Array<Any?> {
      any as ArrayList<*>
      val subClass = clazz.componentType ?: throw RuntimeException(
          "Configuration try to read Array without componentType $any",
        )

      // The array is created with the runtime component type, so its elements must be instances of
      // that type.
      val res = java.lang.reflect.Array.newInstance(subClass, any.size) as Array<Any?>

      for (index in any.indices) {
        currentParseValueForErrors = "A Array Value at index $index in $targetClass of type $clazz"
        // Each element goes through readObject against the component type. A null element throws
        // at the !!.
        res[index] = readObject(any[index]!!, subClass)
      }
      return res
    }

    private fun readPrimaryArray(any: Any?, clazz: Class<*>): Any {
      any as ArrayList<*>
      val subClass = clazz.componentType ?: throw RuntimeException(
          "$currentParseValueForErrors try to read Array without componentType $any",
        )

      // Dispatches on the primitive name of the component. Each element must be a Number, or a
      // Boolean for boolean arrays, otherwise the cast throws.
      return when (subClass.name) {
        "double" -> DoubleArray(any.size) { (any[it] as Number).toDouble() }
        "int" -> IntArray(any.size) { (any[it] as Number).toInt() }
        "byte" -> ByteArray(any.size) { (any[it] as Number).toByte() }
        "char" -> CharArray(any.size) { (any[it] as Number).toInt().toChar() }
        "long" -> LongArray(any.size) { (any[it] as Number).toLong() }
        "boolean" -> BooleanArray(any.size) { any[it] as Boolean }
        "float" -> FloatArray(any.size) { (any[it] as Number).toFloat() }
        "short" -> ShortArray(any.size) { (any[it] as Number).toShort() }
        else -> throw RuntimeException("$currentParseValueForErrors can't convert native array of type: $clazz from value: $any")
      }
    }

    /**
     * Looks for a public method named parse, forValue or parseRaw, including inherited ones. When
     * several match, a method replaces the current pick if its declaring class is the same class
     * or a subclass, so the most derived declaration wins. The argument is the value itself if the
     * parameter accepts it, otherwise its string form for a String parameter, otherwise null. A
     * static method's result is returned; an instance method is called on a new instance, and that
     * instance is returned. Returns null when no such method exists or the method's own code
     * throws.
     */
    fun readParsableTypes(any: Any?, classOfT: Class<*>): Any? {
      try {
        var method: Method? = null
        classOfT.methods.forEach { m ->
          if (m.name in PARSE_METHODS) {
            if (
                method == null ||
                method!!.declaringClass.isAssignableFrom(m.declaringClass)
            ) {
              method = m
            }
          }
        }
        if (method != null) {

          var parameter = method!!.parameterTypes[0].let {

            if (any != null && it.isAssignableFrom(any.javaClass)) any
            else {
              if (String::class.java.isAssignableFrom(it)) "$any"
              else
                null
            }
          }

          return if (Modifier.isStatic(method!!.modifiers)) {
            method!!.invoke(null, parameter)
          } else {
            val instance = classOfT.newInstance()!!
            method!!.invoke(instance, parameter)
            instance
          }
        }
      } catch (e: InvocationTargetException) {
        e.printStackTrace()
      }
      return null
    }

    /**
     * Tries conversion strategies in a fixed order and returns on the first that applies, so a
     * class with a parse method never reaches the enum or map branches.
     */
    private fun readObject(any: Any?, classOfT: Class<*>): Any? {
      val parsed = readParsableTypes(any, classOfT)
      if (parsed != null) return parsed

      // Null is checked after the parse methods, so a parse method can still build a value from
      // null.
      if (any == null) return null


      if (classOfT.isArray && classOfT.componentType!!.isPrimitive) {
        return readPrimaryArray(any, classOfT)
      }


      if (classOfT.isArray) return readObjectArray(any, classOfT)

      if (List::class.java.isAssignableFrom(classOfT))
        throw RuntimeException("List<> type is unsupported, use Array instead. readObject: $any, $classOfT")

      if (classOfT.isEnum) {
        // Enum names are matched after uppercasing and turning - and / into _, so top-left becomes
        // TOP_LEFT. No match gives null.
        val name = any.toString().uppercase(Locale.ROOT)
            .replace("-", "_")
            .replace("/", "_")

        @Suppress("UNCHECKED_CAST")
        for (value in (classOfT.enumConstants) as Array<Enum<*>>) {
          if (value.name == name) return value
        }
        return null
      }

      // A value that is already an instance of the target is passed through unchanged.
      if (classOfT.isAssignableFrom(any.javaClass)) return any

      if (classOfT.simpleName.lowercase(Locale.ROOT) in PRIMITIVE_NAMES)
        return convertNumberTo(any, classOfT)



      val reader = getReader(classOfT)
      // A class with a parseRaw method is read from the raw value through readRaw rather than as a
      // map.
      if (reader.hasParser) {
        return reader.readRaw(any)
      }

      // Maps become nested objects through the target class's own reader.
      if (any is Map<*, *>) {
        @Suppress("UNCHECKED_CAST")
        return reader.readObjectMap(any as Map<String, Any?>)
      }

      Log.e(
          "ImglyConfigLoader",
          "$currentParseValueForErrors = $any not convertible to $classOfT, mapper not match.",
        )
      return null
    }

    /**
     * Converts an object of targetClass to plain values: strings, numbers, lists and maps. The
     * branches are tried in order, and the first match returns.
     */
    fun writeObject(value: Any?): Any? {

      if (value == null) return null

      if (String::class.java.isAssignableFrom(targetClass) ||
          targetClass.getAnnotation(WriteAsString::class.java) != null) {
        return value.toString()
      }


      if (hasWriter) {
        @Suppress("UNCHECKED_CAST")
        return writeRaw(value as T)
      }

      if (targetClass.isArray) {
        if (targetClass.componentType!!.isPrimitive) {
          // Primitive arrays are boxed element by element into an ArrayList, so IntArray 1, 2
          // gives a list of Int 1 and 2.
          return (0 until java.lang.reflect.Array.getLength(value)).mapTo(ArrayList()) {
            java.lang.reflect.Array.get(value, it)
          }
        }
        value as Array<*>
        // Each element is written with the reader of its own runtime class. Null elements stay
        // null.
        return value.mapTo(ArrayList()) { it?.let { getReader(it.javaClass).writeObject(it) } }
      }


      if (List::class.java.isAssignableFrom(targetClass)) {
        value as List<*>
        return value.mapTo(ArrayList()) { it?.let { getReader(it.javaClass).writeObject(it) } }
      }


      if (Map::class.java.isAssignableFrom(targetClass)) {
        value as Map<*, *>
        val map = mutableMapOf<Any?, Any?>()
        value.forEach {
          // Keys are written too and must not be null, because of the !!.
          map[getReader(it.key!!.javaClass).writeObject(it.key)] =
            it.value?.let { getReader(it.javaClass).writeObject(it) }
        }
        return map
      }

      if (value is Enum<*>) return value.name

      if (targetClass.simpleName.lowercase(Locale.ROOT) in PRIMITIVE_NAMES)
        return convertNumberTo(value, targetClass)


      if (targetClass.isPrimitive)
        return value


      // The general case gives one map entry per getter. Any entry whose raw value equals the
      // default recorded from a fresh instance is skipped, so a property left at its constructor
      // default is omitted from the output.
      val hashMap = mutableMapOf<String, Any?>()

      valueGetMap.forEach { (k, v) ->
        if (valueDefaultMap.containsKey(k)) {
          // The raw getter result is compared, not the converted one, because init recorded
          // defaults in that raw form.
          if (valueDefaultMap[k] == valueRawGetMap[k]?.invoke(value as T)) {
            return@forEach
          }
        }
        hashMap[k] = v.invoke(value as T)
      }

      return hashMap
    }


    /**
     * A static fromValue(Map) declared on the class itself takes over construction. Otherwise the
     * no-argument constructor is used and each entry goes through setValue. Any failure in that
     * path is printed and rethrown as a plain RuntimeException.
     */
    @Suppress("UNCHECKED_CAST")
    fun readObjectMap(hashMap: Map<String, Any?>): T {
      try {
        // Try if the Class has a fromValue(Map<*, *>)
        return targetClass.getDeclaredMethod(
            "fromValue",
            Map::class.java
        ).invoke(null, hashMap) as T
      } catch (e: NoSuchMethodException) {
        // Else use default mapper behavior
        try {
          val newInstance = targetClass.newInstance()

          hashMap.forEach { entry ->
            setValue(newInstance, entry.key, entry.value)
          }

          return newInstance
        } catch (e: Exception) {
          e.printStackTrace()
          throw RuntimeException()
        }
      }
    }

    fun writeRaw(value: T): Any? {
      if (value == null) return null
      // Calls the class's writeRaw getter and writes the result with the reader of that result's
      // runtime class. writeObject reaches this only when hasWriter is set.
      return valueRawGetMap["writeRaw"]!!.invoke(value)?.let {
        getReader(it.javaClass).writeObject(it)
      }
    }

    fun readRaw(any: Any?): Any? {
      if (any == null) return null
      return try {
        // Builds a fresh instance and passes the raw value to its parseRaw setter entry.
        val newInstance = targetClass.newInstance()
        valueSetMap["parseRaw"]!!(newInstance, any)
        newInstance
      } catch (e: Exception) {
        Log.i("Tag", "${e.message} ${e.stackTrace}")
      }
    }

    /**
     * Property name mapped to the raw value from a freshly constructed instance. It is filled only
     * for non-abstract classes and for properties without Required.
     */
    private val valueDefaultMap: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Unconverted getters by property name, for both accessors and fields. Unlike valueGetMap and
     * valueSetMap, it is never pruned.
     */
    private val valueRawGetMap: MutableMap<String, (T) -> Any?> = mutableMapOf()

    /**
     * Writers by property name, returning values already converted for output.
     */
    private val valueGetMap: MutableMap<String, (T) -> Any?> = mutableMapOf()

    /**
     * Setters by property name, converting the incoming raw value to the property's type.
     */
    private val valueSetMap: MutableMap<String, (T, Any?) -> Unit> = mutableMapOf()

    private var hasParser: Boolean = false
    private var hasWriter: Boolean = false

    /**
     * This block runs after the property initializers above it, because Kotlin initializes in
     * declaration order. Placed before them, init would run against tables that do not exist yet.
     * Primitives, wrappers, arrays and enums skip the scan, since readObject and writeObject
     * handle them directly.
     */
    init {
      val className = targetClass.simpleName.lowercase(Locale.ROOT)
      if (className in PRIMITIVE_NAMES || targetClass.isArray || targetClass.isPrimitive
          || targetClass.isEnum
        ) {
      } else {
        init()
      }
    }


    /**
     * Applies one map entry. Unknown names are logged with a stack trace and otherwise ignored.
     */
    fun setValue(
      target: T,
      field: String,
      value: Any?,
    ) {
      valueSetMap[field]?.also {
        it.invoke(target, value)
      } ?: run {
        val trace = Trace.stackAll()
        Log.e(
            "ImglyConfigLoader",
            "Configuration contains unsupported value $field in $target: \n" +
            trace
          )
      }
    }

    companion object {
      /**
       * Method names that readParsableTypes accepts as parsing entry points.
       */
      private val PARSE_METHODS = arrayOf("parse", "forValue", "parseRaw")


      /**
       * Lowercase simple names of primitives and their wrapper classes. integer covers
       * java.lang.Integer, whose name differs from int.
       */
      private val PRIMITIVE_NAMES = arrayListOf(
          "boolean",
          "byte",
          "short",
          "long",
          "char",
          "int",
          "integer",
          "double",
          "float"
        )
    }
  }

}
