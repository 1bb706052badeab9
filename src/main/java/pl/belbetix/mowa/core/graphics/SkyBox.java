/*
 * Draws a textured sky cube around the viewer and also builds an OpenGL cube-map texture from the
 * same six images. Init loads each image twice: once as a 2D texture kept in the face fields,
 * which Draw binds one per quad, and once as raw TextureData uploaded into one cube map whose name
 * getCube returns. Init must run with a current GL context before Draw or getCube, since the face
 * fields and the cube-map id array stay null until then. Draw saves and restores lighting and the
 * modelview matrix around its work.
 */
package pl.belbetix.mowa.core.graphics;

import com.garsania.net.client3D.Log;
import com.sun.opengl.util.texture.Texture;
import com.sun.opengl.util.texture.TextureData;
import com.sun.opengl.util.texture.TextureIO;

import java.io.File;
import java.nio.Buffer;

import javax.media.opengl.GL;

public class SkyBox {

    Buffer buf;
    /**
     * Holds the one cube-map texture name generated by CreateCube; it is null until CreateCube
     * runs.
     */
    private int[] textureCubeMapId;
    Texture m_tFront;
    Texture m_tBack;
    Texture m_tLeft;
    Texture m_tRight;
    Texture m_tTop;
    Texture m_tBottom;

    public boolean Init(GL gl) {
        return Init(gl, "res/img/Front.PNG", "res/img/Back.PNG",
                "res/img/Left.PNG", "res/img/Right.PNG",
                "res/img/Top.PNG", "res/img/Bottom.PNG");
    }

    /**
     * Returns false if any image fails to load or anything is thrown while building the cube map,
     * logging the exception message; face fields loaded before the failure stay set. Each path
     * feeds both its 2D face and the matching cube-map face.
     */
    public boolean Init(GL gl, String strFront, String strBack, String strLeft,
            String strRight, String strTop, String strBottom) {
        try {            
            m_tFront = LoadTex(strFront);
            m_tBack = LoadTex(strBack);
            m_tLeft = LoadTex(strLeft);
            m_tRight = LoadTex(strRight);
            m_tTop = LoadTex(strTop);
            m_tBottom = LoadTex(strBottom);
            
            CreateCube(gl, strFront, strBack, strLeft, strRight, strTop, strBottom);
        } catch (Exception e) {
            Log.getInstance().log("err",
                    "SkyBox: Error while loading textures! " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Creates the GL texture straight from the file without mipmaps, so it needs a current GL
     * context; read or decode errors propagate to Init.
     */
    Texture LoadTex(String strFileName) throws Exception {
        Texture texture = TextureIO.newTexture(new File(strFileName), false);
        // Clamped to the edge, so no face shows a seam from the opposite border.
        texture.setTexParameteri(GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        texture.setTexParameteri(GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        return texture;
    }

    /**
     * vAngle holds rotations in degrees, applied about X, then Y, then Z.
     */
    public void Draw(GL gl, float size, Vec3 vAngle) {

        boolean bLightEnabled = false;

        // Lighting is switched off so face colours come only from the textures, and remembered so
        // it is turned back on only if it was on before.
        if (gl.glIsEnabled(GL.GL_LIGHTING)) {
            bLightEnabled = true;
            gl.glDisable(GL.GL_LIGHTING);
        }

        // Half-extent of the cube after scaling; for size 10 the corners sit at plus or minus
        // 5.733333 on each axis.
        size *= 0.5733333F;

        gl.glPushMatrix();
        // Loading identity drops the camera translation, so the box stays centred on the eye and
        // only the rotations below apply; the pushed matrix is popped at the end.
        gl.glLoadIdentity();

        gl.glRotatef(vAngle.getX(), 1, 0, 0);
        gl.glRotatef(vAngle.getY(), 0, 1, 0);
        gl.glRotatef(vAngle.getZ(), 0, 0, 1);

        // With depth writes off the sky leaves the depth buffer untouched, so scene geometry drawn
        // afterwards is never hidden by it.
        gl.glDepthMask(false);
        gl.glEnable(GL.GL_TEXTURE_2D);

        // Draw front face Front
        m_tFront.bind();
        gl.glColor4f(1f, 1f, 1f, 0f);
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2d(1.0, 1.0);
        // The front face lies on the z = -size plane and the back on z = +size, matching the
        // NEGATIVE_Z and POSITIVE_Z choices in CreateCube.
        gl.glVertex3f(-size, -size, -size);
        gl.glTexCoord2d(0.0, 1.0);
        gl.glVertex3f(size, -size, -size);
        gl.glTexCoord2d(0.0, 0.0);
        gl.glVertex3f(size, size, -size);
        gl.glTexCoord2d(1.0, 0.0);
        gl.glVertex3f(-size, size, -size);
        gl.glEnd();

        // Draw back face Back
        m_tBack.bind();
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2d(0.0, 1.0);
        gl.glVertex3f(-size, -size, size);
        gl.glTexCoord2d(0.0, 0.0);
        gl.glVertex3f(-size, size, size);
        gl.glTexCoord2d(1.0, 0.0);
        gl.glVertex3f(size, size, size);
        gl.glTexCoord2d(1.0, 1.0);
        gl.glVertex3f(size, -size, size);
        gl.glEnd();

        // Draw left side Left
        m_tLeft.bind();
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2d(0.0, 1.0);
        gl.glVertex3f(-size, -size, -size);
        gl.glTexCoord2d(0.0, 0.0);
        gl.glVertex3f(-size, size, -size);
        gl.glTexCoord2d(1.0, 0.0);
        gl.glVertex3f(-size, size, size);
        gl.glTexCoord2d(1.0, 1.0);
        gl.glVertex3f(-size, -size, size);
        gl.glEnd();

        // Draw right side Right
        m_tRight.bind();
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2d(1.0, 1.0);
        gl.glVertex3f(size, -size, -size);
        gl.glTexCoord2d(0.0, 1.0);
        gl.glVertex3f(size, -size, size);
        gl.glTexCoord2d(0.0, 0.0);
        gl.glVertex3f(size, size, size);
        gl.glTexCoord2d(1.0, 0.0);
        gl.glVertex3f(size, size, -size);
        gl.glEnd();

        // Draw Top side Top
        m_tTop.bind();
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2d(1.0, 0.0);
        gl.glVertex3f(-size, size, size);
        gl.glTexCoord2d(1.0, 1.0);
        gl.glVertex3f(-size, size, -size);
        gl.glTexCoord2d(0.0, 1.0);
        gl.glVertex3f(size, size, -size);
        gl.glTexCoord2d(0.0, 0.0);
        gl.glVertex3f(size, size, size);
        gl.glEnd();

        // Draw bottom side Bottom
        m_tBottom.bind();
        gl.glBegin(GL.GL_QUADS);
        gl.glTexCoord2d(1.0, 0.0);
        gl.glVertex3f(-size, -size, -size);
        gl.glTexCoord2d(1.0, 1.0);
        gl.glVertex3f(-size, -size, size);
        gl.glTexCoord2d(0.0, 1.0);
        gl.glVertex3f(size, -size, size);
        gl.glTexCoord2d(0.0, 0.0);
        gl.glVertex3f(size, -size, -size);
        gl.glEnd();

        // Unbinds the 2D texture so later drawing does not pick up the bottom face.
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
        gl.glPopMatrix();
        if (bLightEnabled) {
            gl.glEnable(GL.GL_LIGHTING);
        }
        gl.glDepthMask(true);
    }

    /**
     * TextureData is read without creating GL textures, and each face's pixels go straight to
     * glTexImage2D on the bound cube map.
     */
    void CreateCube(GL gl, String strFront, String strBack, String strLeft, String strRight,
            String strTop, String strBottom) {
        textureCubeMapId = new int[1];

        int face = 0;

        // Byte alignment lets rows of any width, such as 3-byte RGB rows of odd width, be read
        // without padding.
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
        gl.glGenTextures(1, textureCubeMapId, 0);
        gl.glBindTexture(GL.GL_TEXTURE_CUBE_MAP, textureCubeMapId[0]);
        gl.glTexParameteri(GL.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexParameteri(GL.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);

        TextureData oFrontTexture = null;
        TextureData oBackTexture = null;
        TextureData oLeftTexture = null;
        TextureData oRightTexture = null;
        TextureData oTopTexture = null;
        TextureData oBottomTexture = null;

        try {
            // The null suffix makes TextureIO detect the image format from the file itself.
            oFrontTexture = TextureIO.newTextureData(new File(strFront), true, null);
            oBackTexture = TextureIO.newTextureData(new File(strBack), true, null);
            oLeftTexture = TextureIO.newTextureData(new File(strLeft), true, null);
            oRightTexture = TextureIO.newTextureData(new File(strRight), true, null);
            oTopTexture = TextureIO.newTextureData(new File(strTop), true, null);
            oBottomTexture = TextureIO.newTextureData(new File(strBottom), true, null);
        } catch (Exception e) {
            Log.getInstance().log("err",
                    "SkyBox: Error while generating cube textures! " + e.getMessage());
        }

        TextureData oCurrentTexture = oFrontTexture;

        // Each pass picks one cube-map target and its image: right +X, left -X, top +Y, bottom -Y,
        // back +Z, front -Z; every value of i hits a case, so the initial face and texture values
        // are always replaced.
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    face = GL.GL_TEXTURE_CUBE_MAP_POSITIVE_X;
                    oCurrentTexture = oRightTexture;
                    break;
                case 1:
                    face = GL.GL_TEXTURE_CUBE_MAP_NEGATIVE_X;
                    oCurrentTexture = oLeftTexture;
                    break;
                case 2:
                    face = GL.GL_TEXTURE_CUBE_MAP_POSITIVE_Y;
                    oCurrentTexture = oTopTexture;
                    break;
                case 3:
                    face = GL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y;
                    oCurrentTexture = oBottomTexture;
                    break;
                case 4:
                    face = GL.GL_TEXTURE_CUBE_MAP_POSITIVE_Z;
                    oCurrentTexture = oBackTexture;
                    break;
                case 5:
                    face = GL.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z;
                    oCurrentTexture = oFrontTexture;
                    break;
            }
            // Every face is sent in the file's own pixel format and type (RGB, BGR, RGBA, ...).
            gl.glTexImage2D(face, 0, oCurrentTexture.getInternalFormat(),
                    oCurrentTexture.getWidth(), oCurrentTexture.getHeight(), 0,
                    oCurrentTexture.getPixelFormat(),
                    oCurrentTexture.getPixelType(), oCurrentTexture.getBuffer());
        }
    }

    /**
     * Valid only after Init has reached CreateCube.
     */
    public int getCube() {
        return textureCubeMapId[0];
    }
}
