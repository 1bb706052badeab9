/*
 * Loads a CgFX effect file into one Cg context shared by all instances and draws creatures with
 * it, first their parts and then their joints. LoadFromFile walks the effect's parameters: 2D
 * samplers become textures, a cube sampler is bound to the skybox's cube, matrix parameters are
 * matched by semantic, and string parameters named partGeo or jointGeo pick OBJ meshes. It then
 * keeps the valid techniques annotated "parts", "joints" or "both". Call order matters: construct
 * with a name, call setSkyBox if the effect has a cube sampler, call Init or LoadByName, and only
 * then call render.
 */
package com.garsania.net.client3D;

import com.garsania.net.client3D.graphics.loaders.OBJLoader;
import com.sun.opengl.cg.CGannotation;
import com.sun.opengl.cg.CGcontext;
import com.sun.opengl.cg.CGeffect;
import com.sun.opengl.cg.CGparameter;
import com.sun.opengl.cg.CGpass;
import com.sun.opengl.cg.CGtechnique;
import com.sun.opengl.cg.CgGL;
import com.sun.opengl.util.texture.Texture;
import com.sun.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.media.opengl.GL;

import pl.belbetix.mowa.core.graphics.GeometryGroup;
import pl.belbetix.mowa.core.graphics.SkyBox;

/**
 * Holds one loaded effect together with its textures, meshes, chosen techniques and the matrix
 * parameters that render refreshes before each draw.
 */
public class cgfxEffect
{
    // all effects share same cg context
    static CGcontext cgContext;

    /**
     * Must be set before loading any effect that declares a samplerCUBE, because LoadFromFile
     * reads its cube at that point.
     */
    SkyBox box; // skybox for this cgfx
    // default files for textures and objects
    final String DEFAULT_MATERIAL = "res/shaders/default.cgfx",
            SHADERS_PATH = "res/shaders/",
            IMAGES_PATH = "res/img/",
            OBJS_PATH = "res/obj/",
            DEFAULT_TEXTURE = "res/img/stone.jpg",
            DEFAULT_PART_GEO = "res/obj/part.obj",
            DEFAULT_JOINT_GEO = "res/obj/stick5red.obj";
    // structure needed by each effect to handle semantics
    public class cgParam
    {
        /**
         * Handle of the effect parameter whose semantic matched; it is only meaningful when use is
         * true.
         */
        CGparameter param;
        CGannotation ann;
        /**
         * render uploads a matrix only when this flag is true, and LoadFromFile sets it when the
         * effect declares the matching semantic.
         */
        boolean use;
        cgParam()
        {
            use = false;
        }
    };
    /**
     * Starts with use false, so an effect that lacks the MODELVIEW semantic never has this matrix
     * uploaded during render.
     */
    cgParam m_cgModelView = new cgParam();  // modelView cg parameter
    cgParam m_cgModelViewProj = new cgParam();  // modelViewProj cg parameter
    cgParam m_cgModelViewIT = new cgParam(); // inverse transposed modelView cg parameter
    // structure notifying effect about texture
    public class cgTexture
    {
        /**
         * Stays null if loading the image throws, which is why render checks glTex before enabling
         * it.
         */
        Texture glTex;
        CGparameter param;
        /**
         * param must already be assigned. The false argument asks TextureIO for no mipmaps. The GL
         * texture id is then handed to the Cg sampler, and the sampler state from the effect file
         * is applied to it.
         */
        void LoadTex(String fileName) throws Exception
        {
            glTex = TextureIO.newTexture(new File(fileName), false);
            glTex.bind();
            CgGL.cgGLSetTextureParameter(param, glTex.getTextureObject());
            CgGL.cgSetSamplerState(param);
        }
    };
    // texture parameters, each texture bacomes texArray[0..n]
    ArrayList<cgTexture> texArray;
    // semantic variable that possibly will be needed
    cgParam m_cgDetailScale;
    cgParam m_cgShiness;
    // semantic used to handle info about lights
    cgParam m_cgLights;
    // handle semantic used by skybox texturing
    CGparameter cgSkybox;
    // passing the skybox instance
    void setSkyBox(SkyBox b)
    {
        this.box = b;
    }
    // required geo object for part drawning
    private GeometryGroup partGeo;
    // required for joint drawning
    private GeometryGroup jointGeo;
    // properly techique parameter used for scene rendering
    CGtechnique m_cgPartTech;
    /**
     * May refer to the same technique as m_cgPartTech when a technique is annotated "both".
     */
    CGtechnique m_cgJointTech;
    // general technique parameter
    CGtechnique m_cgTechnique;
    // effect instance in which shader commands will be executed on the cgContext
    CGeffect m_cgEffect;
    // true once an effect file has been loaded successfully
    boolean m_bIsInited = false;
    // used in LoadByName function to complete file path
    String name;
    boolean isInitialized()
    {
        return m_bIsInited;
    }

    /**
     * Uses the name given to the constructor, so Init is the usual entry point before render.
     */
    public boolean Init() // returns true if Effect is loaded, false otherwise
    {
        return LoadByName(name);
    }
    // cgfxEffect constructor
    public cgfxEffect(String name)
    {
        this.name = name;
    }

    // renders creatures: parts first, then joints
    // Creature*- array from which we extract data
    // ModelType - type of modeltobe rendered (intermediate or basic)
    public void render(GL gl, Creature[] creatureArray, Creature.ModelType type)
    {
        // Lighting stays on only while render runs and is switched off again at the end of the
        // method.
        gl.glEnable(GL.GL_LIGHT0);
        gl.glEnable(GL.GL_LIGHTING);

        // implemented simple texturing only, for part texture must be declared first.
        if ( texArray != null && texArray.size() > 0 && texArray.get(0).glTex != null )
        {
            // Texture 0 is the first 2D sampler met while walking the effect parameters, and it is
            // used for parts.
            texArray.get(0).glTex.enable();
            texArray.get(0).glTex.bind();
        }
            
        // part passes
        CGpass Pass = CgGL.cgGetFirstPass(m_cgPartTech);
        // Every pass redraws all parts of every creature, so an effect with two passes draws each
        // part twice.
        for (; Pass != null; Pass = CgGL.cgGetNextPass(Pass))
        {
            // Saves all GL attributes so that the state a pass changes is undone by the pop after
            // cgResetPassState.
            gl.glPushAttrib(GL.GL_ALL_ATTRIB_BITS);
            CgGL.cgSetPassState(Pass);
            // there are more creatures in one effect
            for (Creature creatureArrayItem : creatureArray)
            {
                float[][] parts = creatureArrayItem.getParts(type);
                for (int k = 0; k < parts.length; k++)
                {
                    // there can be +1 joint than part
                    int jointIndex = k;
                    // With 4 parts and 3 joints, k=3 gives jointIndex 3, which is not below 3, so
                    // it becomes 2 and the last part reuses joint 2's rotation.
                    if (jointIndex >= creatureArrayItem.getJoints().length) {
                        jointIndex--;
                    }
                    float[] rotation = creatureArrayItem.jointRotation(jointIndex, type);

                    gl.glPushMatrix();
                    gl.glTranslatef(parts[k][0], parts[k][1], parts[k][2]);
                    // The rotation array holds the angle in degrees followed by the axis x, y and
                    // z, which is the order glRotatef expects.
                    gl.glRotatef(rotation[0], rotation[1], rotation[2], rotation[3]);
                    // Every part mesh is drawn at 70% of its size after the move into place.
                    gl.glScalef( 0.7f, 0.7f, 0.7f );
                    // send matricies
                    if (m_cgModelView.use) CgGL.cgGLSetStateMatrixParameter(m_cgModelView.param, CgGL.CG_GL_MODELVIEW_MATRIX, CgGL.CG_GL_MATRIX_IDENTITY);
                    if (m_cgModelViewIT.use) CgGL.cgGLSetStateMatrixParameter(m_cgModelViewIT.param, CgGL.CG_GL_MODELVIEW_MATRIX, CgGL.CG_GL_MATRIX_INVERSE_TRANSPOSE);
                    if (m_cgModelViewProj.use) CgGL.cgGLSetStateMatrixParameter(m_cgModelViewProj.param, CgGL.CG_GL_MODELVIEW_PROJECTION_MATRIX, CgGL.CG_GL_MATRIX_IDENTITY);
                    partGeo.display(gl);
                    gl.glPopMatrix();
                }
            }
            CgGL.cgResetPassState(Pass);
            gl.glPopAttrib();
        }
        // implemented simple texturing only, texturing should be disabled after using it.
        if ( texArray != null && texArray.size() > 0 && texArray.get(0).glTex != null )
        {
            texArray.get(0).glTex.disable();
        }
        // now texturing changed to texturing for joints
        if ( texArray != null && texArray.size() > 1 && texArray.get(1).glTex != null )
        {
            texArray.get(1).glTex.enable();
            texArray.get(1).glTex.bind();
        }
        // joint passes
        Pass = CgGL.cgGetFirstPass(m_cgJointTech);
        while (Pass != null)
        {
            CgGL.cgSetPassState(Pass);
            for (Creature creatureItem : creatureArray)
            {
                int[][] joints = creatureItem.getJoints();
                for (int k = 0; k < joints.length; k++)
                {
                    gl.glPushMatrix();
                    float rotation[];
                    float startPoint[];
                    float length;
                    // The joint is placed at its start point and turned with its rotation. Its
                    // mesh is then stretched along the local z axis only.
                    startPoint = creatureItem.jointTranslation(k, type);
                    rotation = creatureItem.jointRotation(k, type);
                    length = creatureItem.jointLength(k, type);
                    gl.glTranslatef(startPoint[0], startPoint[1], startPoint[2]);
                    gl.glRotatef(rotation[0], rotation[1], rotation[2], rotation[3]);
                    // With length 2.5, a mesh spanning 1 unit along z spans 2.5 units, while x and
                    // y stay the same.
                    gl.glScalef(1, 1, length);

                    if (m_cgModelView.use) CgGL.cgGLSetStateMatrixParameter(m_cgModelView.param, CgGL.CG_GL_MODELVIEW_MATRIX, CgGL.CG_GL_MATRIX_IDENTITY);
                    if (m_cgModelViewIT.use) CgGL.cgGLSetStateMatrixParameter(m_cgModelViewIT.param, CgGL.CG_GL_MODELVIEW_MATRIX, CgGL.CG_GL_MATRIX_INVERSE_TRANSPOSE);
                    if (m_cgModelViewProj.use) CgGL.cgGLSetStateMatrixParameter(m_cgModelViewProj.param, CgGL.CG_GL_MODELVIEW_PROJECTION_MATRIX, CgGL.CG_GL_MATRIX_IDENTITY);

                    jointGeo.display(gl);
                    gl.glPopMatrix();
                }
            }
            CgGL.cgResetPassState(Pass);
            Pass = CgGL.cgGetNextPass(Pass);
        }
        // texturing again changed to disabled
        if ( texArray != null && texArray.size() > 1 && texArray.get(1).glTex != null )
        {
            texArray.get(1).glTex.disable();
        }

        gl.glDisable(GL.GL_LIGHT0);
        gl.glDisable(GL.GL_LIGHTING);
    }

    public boolean LoadFromFile(String vFileName)
    {
        // cgGLSetManageTextureParameters lets Cg bind sampler textures itself when a pass is set,
        // and registering the GL states lets the effect's state assignments be recognized.
        if (cgContext == null)
        {
            cgContext = CgGL.cgCreateContext();
            CgGL.cgGLSetManageTextureParameters(cgContext, true);
            CgGL.cgGLRegisterStates(cgContext);
        }
        try
        {
            // Opening and closing the stream only checks that the file can be read; any failure
            // switches to the default material instead.
            new FileInputStream(vFileName).close();
        }
        catch (Exception e)
        {
            // try to load default material
            vFileName = DEFAULT_MATERIAL;
        }
        // When the effect can't be created, the Cg compile listing is logged and false is returned
        // with m_bIsInited still false.
        m_cgEffect = CgGL.cgCreateEffectFromFile(cgContext, vFileName, null);
        if (m_cgEffect == null)
        {
            Log.getInstance().log("err", "cgfxEffect: Error while loading effect file! " +  CgGL.cgGetLastListing(cgContext));
            return false;
        }

        // For whole list of elements connected with single effect we need to check if
        // semantic was declared, if so - we need to assign proper data structure.
        CGparameter param = CgGL.cgGetFirstEffectParameter(m_cgEffect);
        while (param != null)
        {
            if (CgGL.cgGetParameterType(param) == CgGL.CG_SAMPLER2D)
            {
                Log.getInstance().log("dbg", CgGL.cgGetParameterSemantic(param));
                // The first annotation of the sampler is read as an image file name under
                // res/img/.
                CGannotation annN = CgGL.cgGetFirstParameterAnnotation(param);
                cgTexture tex = new cgTexture();
                tex.param = param;
                try {
                    tex.LoadTex(IMAGES_PATH + CgGL.cgGetStringAnnotationValue(annN));
                } catch (Exception e) {
                    Log.getInstance().log("err", "Texture with file name "+ CgGL.cgGetStringAnnotationValue(annN) + " not found! " + e.getMessage() );
                    // The default stone texture is tried next. If that also fails, tex is still
                    // added with a null glTex, and render skips it.
                    try {
                        tex.LoadTex(DEFAULT_TEXTURE);
                    } catch (Exception ee) {
                        Log.getInstance().log("err", "Default texture file not found! " + ee.getMessage() );
                    }
                }
                if (texArray == null)
                {
                    texArray = new ArrayList<cgTexture>();
                }
                // The order of addition fixes which texture render uses: index 0 for parts and
                // index 1 for joints.
                texArray.add(tex);
            }
            // handling skybox 
            else if(CgGL.cgGetParameterType(param) == CgGL.CG_SAMPLERCUBE)
            {
                // Reads the cube from box, so setSkyBox must have been called before loading.
                CgGL.cgGLSetupSampler(param, box.getCube());
                cgSkybox = param;
                Log.getInstance().log("assigning skybox");
            }
            else if (CgGL.cgGetParameterType(param) == CgGL.CG_FLOAT4x4)
            {
                // Semantics are matched by exact, case-sensitive string equality; a float4x4 with
                // any other semantic is skipped without a log entry.
                if (CgGL.cgGetParameterSemantic(param).equals("MODELVIEW"))
                {
                    m_cgModelView = new cgParam();
                    m_cgModelView.param = param;
                    m_cgModelView.use = true;
                }
                else if (CgGL.cgGetParameterSemantic(param).equals("MODELVIEWPROJECTION"))
                {
                    m_cgModelViewProj = new cgParam();
                    m_cgModelViewProj.param = param;
                    m_cgModelViewProj.use = true;
                }
                else if (CgGL.cgGetParameterSemantic(param).equals("MODELVIEWIT"))
                {
                    // Inverse transpose of MODELVIEW matrix.
                    m_cgModelViewIT = new cgParam();
                    m_cgModelViewIT.param = param;
                    m_cgModelViewIT.use = true;
                }
            }
            else if (CgGL.cgGetParameterType(param) == CgGL.CG_STRING)
            {
                if (CgGL.cgGetParameterName(param).equals("partGeo"))
                {
                    try
                    {
                        // The string value of the parameter is a file name that is resolved under
                        // res/obj/.
                        partGeo = OBJLoader.load(OBJS_PATH + CgGL.cgGetStringParameterValue(param));
                    }
                    catch (IOException whatever)
                    {
                        Log.getInstance().log("err", "Object with file name "+ CgGL.cgGetStringParameterValue(param) + " not found!");
                        // Leaving the mesh null makes the default mesh load further down.
                        partGeo = null;
                    }
                }
                else if (CgGL.cgGetParameterName(param).equals("jointGeo"))
                {
                    try
                    {
                        jointGeo = OBJLoader.load(OBJS_PATH + CgGL.cgGetStringParameterValue(param));
                    }
                    catch (IOException whatever)
                    {
                        Log.getInstance().log("err", "Object with file name "+ CgGL.cgGetStringParameterValue(param) + " not found!");
                        jointGeo = null;
                    }
                }
            }
            // handling lighting informations
            else if(CgGL.cgGetParameterSemantic(param).equals("lights"))
            {
                m_cgLights = new cgParam();
                m_cgLights.param = param;
                m_cgLights.use = true;
            }
            else
            {
                Log.getInstance().log("err", "cgfxEffect: Unknown semantic ");
            }
            param = CgGL.cgGetNextParameter(param);
        }

        // Validate all available 'parts' and 'joints' techniques in material.
        m_cgTechnique = CgGL.cgGetFirstTechnique(m_cgEffect);
        // Techniques are scanned in file order and later matches overwrite earlier ones. For
        // example, with A "parts", B "parts" and C "joints", parts end up as B and joints as C.
        while (m_cgTechnique != null)
        {
            if (!CgGL.cgValidateTechnique(m_cgTechnique))
            {
                Log.getInstance().log("err", "Technique " + CgGL.cgGetTechniqueName(m_cgTechnique) + " did not validate.  Skipping.\n");
            }
            else
            {
                // pick techique by its annotation
                CGannotation aTechAnn = CgGL.cgGetFirstTechniqueAnnotation(m_cgTechnique);
                Log.getInstance().log("dbg", CgGL.cgGetStringAnnotationValue(aTechAnn));
                if ("parts".equals(CgGL.cgGetStringAnnotationValue(aTechAnn)))
                {
                    m_cgPartTech = m_cgTechnique;
                }
                else if ("joints".equals(CgGL.cgGetStringAnnotationValue(aTechAnn)))
                {
                    m_cgJointTech = m_cgTechnique;
                }
                else if ("both".equals(CgGL.cgGetStringAnnotationValue(aTechAnn)))
                {
                    m_cgPartTech = m_cgTechnique;
                    m_cgJointTech = m_cgTechnique;
                }
                // The scan stops as soon as both roles are filled, so a later technique can't
                // replace them.
                if (m_cgJointTech != null && m_cgPartTech != null)
                {
                    break;
                }
            }
            m_cgTechnique = CgGL.cgGetNextTechnique(m_cgTechnique);
        }
        // Error check and log errors
        if (m_cgJointTech == null)
        {
            Log.getInstance().log("err", "No valid 'joints' technique in effect file!");
            return false;
        }
        if (m_cgPartTech == null)
        {
            Log.getInstance().log("err", "No valid 'parts' technique in effect file!");
            return false;
        }
        // Load default model if not present in fx file.
        if (partGeo == null)
        {
            try
            {
                partGeo = OBJLoader.load(DEFAULT_PART_GEO);
            }
            catch (IOException whatever)
            {
                Log.getInstance().log("err", "Object with file name " + DEFAULT_PART_GEO + " not found!");
                partGeo = null;
            }
        }
        if (jointGeo == null)
        {
            try
            {
                jointGeo = OBJLoader.load(DEFAULT_JOINT_GEO);
            }
            catch (IOException whatever)
            {
                Log.getInstance().log("err", "Object with file name " + DEFAULT_JOINT_GEO + " not found!");
                jointGeo = null;
            }
        }

        // Loading succeeds only when both meshes exist; otherwise m_bIsInited stays false.
        if (partGeo == null || jointGeo == null)
        {
            return false;
        }
        m_bIsInited = true;
        return true;
    }
    // builds the shader file path from the effect name and loads it
    public boolean LoadByName(String name_)
    {
        // For example, the name "metal" loads res/shaders/metal.cgfx, and a missing file falls
        // back to the default material.
        return LoadFromFile(SHADERS_PATH + name_ + ".cgfx");
    }

}
