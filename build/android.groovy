// Runs at generate-sources (gmavenplus): puts the AARs' classes on the class path, makes R with
// Debian's aapt (and the resources apk that Robolectric reads) and Java from the aidl files.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def frameworkRes = project.properties['android.jar']

def run = { List<String> command ->
    def process = command.execute(null, base)
    def out = new StringBuilder()
    process.consumeProcessOutput(out, out)
    if (process.waitFor() != 0) {
        throw new RuntimeException("${command[0]} failed:\n${out}")
    }
}

def unzip = { File zip, File into ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(into, e.name)
            if (e.directory) {
                out.mkdirs()
            } else {
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
    }
}

// Pre-AndroidX AARs (android.support.*) are rewritten to AndroidX by Jetifier.
def jetify = { File aar, File out ->
    def companion = com.android.tools.build.jetifier.processor.Processor.getField('Companion').get(null)
    def processor = companion.createProcessor3(
            com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig(),
            false, false, true, false, false, (String) null)
    processor.transform2([new com.android.tools.build.jetifier.processor.FileMapping(aar, out)] as Set, true, false)
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarDir, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        def aar = artifact.file
        if (artifact.groupId in ['com.facebook.android', 'com.vk']) {
            def jetified = new File(aarDir, "${artifact.artifactId}-jetified.aar")
            jetify(aar, jetified)
            aar = jetified
        }
        unzip(aar, dir)
        // aapt v1 rejects a format on android: attributes and forward @id/ references.
        new File(dir, 'res').with { it.directory ? it : null }?.eachFileRecurse { f ->
            if (f.name.endsWith('.xml')) {
                def text = f.text
                def mended = text.replaceAll(/(<attr\s+)format="[^"]*"\s+(name="android:[^"]*")/, '$1$2')
                        .replaceAll(/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/, '$1')
                if (f.parentFile.name.startsWith('layout')) {
                    mended = mended.replaceAll(/"@id\//, '"@+id/')
                }
                if (mended != text) {
                    f.text = mended
                }
            }
        }
    }
    artifact.file = classes
    artifact.artifactHandler = handler
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.directory) {
        resDirs << res
    }
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "${base}/src/main/AndroidManifest.xml", '-I', frameworkRes,
               '-J', rDir.path, '-F', new File(target, 'resources.ap_').path,
               '-S', "${base}/src/main/res"]
resDirs.each { command += ['-S', it.path] }
if (new File(base, 'src/main/assets').directory) {
    command += ['-A', "${base}/src/main/assets"]
}
command += ['--extra-packages', packages.unique().join(':')]
run(command*.toString())
// aapt's comments make R.java several times larger
rDir.eachFileRecurse { f ->
    if (f.name == 'R.java') {
        f.text = f.text.replaceAll(/(?s)\/\*.*?\*\//, '').replaceAll(/\n\s*\n/, '\n')
    }
}

def aidlDir = new File(target, 'generated-sources/aidl')
aidlDir.mkdirs()
def aidlSources = new File(base, 'src/main/aidl')
if (aidlSources.directory) {
    aidlSources.eachFileRecurse { f ->
        if (f.name.endsWith('.aidl') && f.text =~ /\binterface\s/) {
            run(['aidl', "-I${aidlSources}", '-o', aidlDir.path, f.path])
        }
    }
}
