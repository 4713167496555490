// Stand-in for the editor SDK's missing part (annotations.gl.GlProgramCreate): read by the SDK's missing
// code generator, which would write the program base class named by [create].
package ly.img.android.pesdk.annotations.gl

@Retention(AnnotationRetention.SOURCE)
annotation class GlProgramCreate(val create: String, val vertexShaderCode: String, val fragmentShaderCode: String)
