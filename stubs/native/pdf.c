/*
 * Stand-in for the app's native "pdf" library (the MuPDF build with the app's own JNI functions), which
 * cannot be had here. It is loaded by readers/pdf/pdfnative/utils/LibsLoader through NativeLibs and gives
 * the two native methods of readers/pdf/pdfnative/misc:
 *   LinksLoader.getLinks(Page): the link areas of a page, read from the MuPDF stand-in (stubs/com/artifex);
 *     an internal link names its target page counted from 1, as PdfFragment reads it.
 *   DocumentAuthenticator.unencrypt(Document, String): unlocking a protected (store) PDF is DRM, which is
 *     not rebuilt: it always refuses.
 * Built for this machine by the pom (gcc) into target/native, which the tests put on java.library.path.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT jobjectArray JNICALL
Java_com_evderio_ebookreader_readers_pdf_pdfnative_misc_LinksLoader_getLinks(JNIEnv *env, jobject self, jobject page)
{
    jclass pageClass = (*env)->GetObjectClass(env, page);
    jmethodID getLinks = (*env)->GetMethodID(env, pageClass, "getLinks", "()[Lcom/artifex/mupdf/fitz/Link;");
    jobjectArray fitzLinks = (jobjectArray) (*env)->CallObjectMethod(env, page, getLinks);
    if ((*env)->ExceptionCheck(env) || fitzLinks == NULL) {
        return NULL;
    }

    jclass fitzLinkClass = (*env)->FindClass(env, "com/artifex/mupdf/fitz/Link");
    jclass rectClass = (*env)->FindClass(env, "com/artifex/mupdf/fitz/Rect");
    jclass boundsClass = (*env)->FindClass(env, "com/evderio/ebookreader/readers/pdf/pdfnative/models/Bounds");
    jclass linkClass = (*env)->FindClass(env, "com/evderio/ebookreader/readers/pdf/pdfnative/models/Link");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jfieldID fitzBounds = (*env)->GetFieldID(env, fitzLinkClass, "bounds", "Lcom/artifex/mupdf/fitz/Rect;");
    jfieldID fitzPage = (*env)->GetFieldID(env, fitzLinkClass, "page", "I");
    jfieldID fitzUri = (*env)->GetFieldID(env, fitzLinkClass, "uri", "Ljava/lang/String;");
    const char *rectNames[] = {"x0", "y0", "x1", "y1"};
    const char *boundsNames[] = {"left", "top", "right", "bottom"};
    jfieldID rectFields[4], boundsFields[4];
    for (int k = 0; k < 4; k++) {
        rectFields[k] = (*env)->GetFieldID(env, rectClass, rectNames[k], "F");
        boundsFields[k] = (*env)->GetFieldID(env, boundsClass, boundsNames[k], "F");
    }
    jmethodID boundsInit = (*env)->GetMethodID(env, boundsClass, "<init>", "()V");
    jmethodID linkInit = (*env)->GetMethodID(env, linkClass, "<init>",
            "(Lcom/evderio/ebookreader/readers/pdf/pdfnative/models/Bounds;I[B)V");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "()[B");

    jsize count = (*env)->GetArrayLength(env, fitzLinks);
    jobjectArray result = (*env)->NewObjectArray(env, count, linkClass, NULL);
    for (jsize i = 0; i < count; i++) {
        jobject fitzLink = (*env)->GetObjectArrayElement(env, fitzLinks, i);
        jobject rect = (*env)->GetObjectField(env, fitzLink, fitzBounds);
        jobject bounds = (*env)->NewObject(env, boundsClass, boundsInit);
        for (int k = 0; k < 4; k++) {
            (*env)->SetFloatField(env, bounds, boundsFields[k], (*env)->GetFloatField(env, rect, rectFields[k]));
        }
        jstring uri = (jstring) (*env)->GetObjectField(env, fitzLink, fitzUri);
        jbyteArray bytes = uri == NULL ? NULL : (jbyteArray) (*env)->CallObjectMethod(env, uri, getBytes);
        jint target = (*env)->GetIntField(env, fitzLink, fitzPage);
        jobject link = (*env)->NewObject(env, linkClass, linkInit, bounds, target >= 0 ? target + 1 : target, bytes);
        (*env)->SetObjectArrayElement(env, result, i, link);
        (*env)->DeleteLocalRef(env, fitzLink);
        (*env)->DeleteLocalRef(env, rect);
        (*env)->DeleteLocalRef(env, bounds);
        (*env)->DeleteLocalRef(env, link);
        if (uri != NULL) {
            (*env)->DeleteLocalRef(env, uri);
        }
        if (bytes != NULL) {
            (*env)->DeleteLocalRef(env, bytes);
        }
    }
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_evderio_ebookreader_readers_pdf_pdfnative_misc_DocumentAuthenticator_unencrypt(JNIEnv *env, jobject self,
        jobject document, jstring password)
{
    return JNI_FALSE;
}
