/*
 * Holds an indexed mesh of two-component float vertices in client-side buffers and draws it with
 * OpenGL ES 2.0.
 */
package app.ui;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class QuadMesh {
    public final ShortBuffer indices;
    public final int indexCount;
    public final FloatBuffer vertices;

    public QuadMesh(final FloatBuffer vertices, final ShortBuffer indices, final int indexCount) {
        this.vertices = vertices;
        this.indices = indices;
        this.indexCount = indexCount;
    }

    public final void draw(final int n) {
        // Both buffers are rewound before each draw because GL reads client-side arrays from the
        // current position; n is the attribute location that receives the vertices.
        this.vertices.position(0);
        GLES20.glVertexAttribPointer(n, 2, 5126, false, 0, (Buffer)this.vertices);
        this.indices.position(0);
        GLES20.glDrawElements(4, this.indexCount, 5123, (Buffer)this.indices);
    }
}
