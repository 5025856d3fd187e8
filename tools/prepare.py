#!/usr/bin/env python3
"""The step before `mvn`: makes the Android libraries usable by Maven and links the resources.

Maven puts no AAR on a class path and cannot resolve the androidx POMs, so the flat closure is
pinned in android-deps.txt. This fetches it with Maven, writes each AAR's classes as the .jar of
its coordinates in the local repository, writes the aggregator POMs com.weldelia.deps:main and
:test that pom.xml depends on, and runs Debian's aapt over the app's and the libraries' res/
(R.java into target/generated-sources/r, resources into target/resources.ap_)."""
import io, re, subprocess, zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
REPO = Path.home() / ".m2" / "repository"
TARGET = ROOT / "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
deps = [line.split(":") for line in (ROOT / "tools" / "android-deps.txt").read_text().split()]


def pom(artifact, entries, kind=lambda d: "jar"):
    items = "".join(
        f"<dependency><groupId>{d[0]}</groupId><artifactId>{d[1]}</artifactId><version>{d[2]}</version>"
        f"<type>{kind(d)}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for d in entries)
    return ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f"<groupId>com.weldelia.deps</groupId><artifactId>{artifact}</artifactId><version>1</version>"
            f"<packaging>pom</packaging><dependencies>{items}</dependencies></project>")


def write(path, text):
    path.parent.mkdir(parents=True, exist_ok=True)
    path.write_text(text)


write(TARGET / "deps" / "pom.xml", pom("fetch", deps, kind=lambda d: d[3]))
subprocess.run(["mvn", "-q", "-B", "-f", str(TARGET / "deps" / "pom.xml"),
                "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:resolve"], check=True)

packages, res_dirs = [], []
for group, name, version, kind, *_ in deps:
    if kind != "aar":
        continue
    base = REPO / group.replace(".", "/") / name / version / f"{name}-{version}"
    out = TARGET / "aar" / f"{name}-{version}"
    with zipfile.ZipFile(f"{base}.aar") as aar:
        # classes.jar merged with any libs/*.jar (e.g. emoji2's repackaged.jar)
        names = aar.namelist()
        with zipfile.ZipFile(f"{base}.jar", "w") as jar:
            seen = set()
            for inner in [n for n in names if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]:
                with zipfile.ZipFile(io.BytesIO(aar.read(inner))) as part:
                    for entry in part.infolist():
                        if entry.filename not in seen:
                            seen.add(entry.filename)
                            jar.writestr(entry, part.read(entry))
        manifest = aar.read("AndroidManifest.xml").decode()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        resources = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        for entry in resources:
            data = aar.read(entry)
            if entry.startswith("res/values"):
                # aapt v1 knows neither the short <id> form nor the API 31 attribute android:lStar
                text = re.sub(r"<id name=", '<item type="id" name=', data.decode())
                data = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text).encode()
            (out / entry).parent.mkdir(parents=True, exist_ok=True)
            (out / entry).write_bytes(data)
        if resources:
            res_dirs += ["-S", str(out / "res")]

for scope in ("main", "test"):
    entries = [d for d in deps if (scope == "test") == (d[4:] == ["test"])]
    write(REPO / "com/weldelia/deps" / scope / "1" / f"{scope}-1.pom", pom(scope, entries))

(TARGET / "generated-sources" / "r").mkdir(parents=True, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", str(ROOT / "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
                "-F", str(TARGET / "resources.ap_"), "-J", str(TARGET / "generated-sources" / "r"),
                "--extra-packages", ":".join(sorted(set(packages))),
                "-S", str(ROOT / "src/main/res")] + res_dirs, check=True)
