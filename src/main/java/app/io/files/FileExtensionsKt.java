package app.io.files;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

abstract class FileExtensionsKt extends FileHelperBase {
    public static String getExtension(File $this$extension) {
        Intrinsics.checkNotNullParameter($this$extension, "<this>");
        String name = $this$extension.getName();
        Intrinsics.checkNotNullExpressionValue(name, "name");
        // This is the text after the last dot, or empty when there is none, so "a.tar.gz" gives
        // "gz".
        return StringsKt.substringAfterLast(name, '.', "");
    }
}
