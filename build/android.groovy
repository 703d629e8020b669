// Build step run by gmavenplus in generate-sources (see pom.xml).
// 1. Unpacks every resolved AAR under target/aar and puts its classes.jar on the class path
//    in place of the .aar, so kotlinc, javac and surefire all see the classes.
// 2. Links the app's resources with those of the AARs through Debian's aapt and adds the
//    generated R classes as a compile source root.
// 3. Writes the files Robolectric reads: test_config.properties (manifest, resource apk,
//    package) and robolectric-deps.properties (the android-all jar Maven resolved).

import groovy.xml.XmlSlurper

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, "aar")
def frameworkRes = project.properties['framework.res']
def resDirs = []
def extraPackages = []

project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        dir.mkdirs()
        ant.unzip(src: a.file, dest: dir)
    }
    def classes = new File(dir, "classes.jar")
    if (!classes.exists()) {
        // An AAR without code still needs a jar on the class path.
        ant.jar(destfile: classes) { fileset(dir: dir, includes: "META-INF/NOTHING") }
    }
    a.file = classes
    a.artifactHandler.addedToClasspath = true

    if (a.scope == 'test') return
    def res = new File(dir, "res")
    if (res.isDirectory() && res.listFiles().length > 0) {
        def fixed = new File(target, "aar-res/${dir.name}")
        if (!fixed.exists()) {
            ant.copy(todir: fixed) { fileset(dir: res) }
            fixed.eachFileRecurse { f ->
                if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) {
                    // aapt 1 and the API 29 framework-res know neither of these forms.
                    f.text = f.text
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                }
            }
        }
        resDirs << fixed
    }
    def rTxt = new File(dir, "R.txt")
    if (rTxt.exists() && rTxt.length() > 0) {
        def manifest = new XmlSlurper().parse(new File(dir, "AndroidManifest.xml"))
        extraPackages << manifest.@package.text()
    }
}

def manifest = new File(base, "src/main/AndroidManifest.xml")
def rDir = new File(target, "generated-sources/r")
def apk = new File(target, "resources.ap_")
rDir.mkdirs()
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", manifest.path, "-I", frameworkRes, "-J", rDir.path, "-F", apk.path,
           "-S", new File(base, "src/main/res").path]
resDirs.each { cmd += ["-S", it.path] }
cmd += ["-A", new File(base, "src/main/assets").path]
if (extraPackages) cmd += ["--extra-packages", extraPackages.unique().join(":")]
def proc = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)

def testConfig = new File(target, "test-classes/com/android/tools/test_config.properties")
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${manifest.path}\n" +
        "android_resource_apk=${apk.path}\n" +
        "android_custom_package=com.garrivel.aiyiliang\n"
def androidAll = project.artifacts.find { it.artifactId == 'android-all' }
new File(target, "test-classes/robolectric-deps.properties").text =
        "org.robolectric\\:android-all\\:${androidAll.version}=${androidAll.file.path}\n"
